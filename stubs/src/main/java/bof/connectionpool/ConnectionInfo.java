/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.connectionpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The host database's JDBC settings.
 */
public class ConnectionInfo implements IConnectionInfo {

	private final String driver, url, user, password;

	public ConnectionInfo(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * A new connection in auto-commit mode; the caller closes it.
	 */
	public Connection open() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}
}
