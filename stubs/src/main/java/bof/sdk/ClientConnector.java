/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk;

import bof.BOFException;
import bof.framework.HostServer;
import bof.state.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A connection of a task to the server; the server is this process's host.
 */
public class ClientConnector {

	private final String url;
	private User user;

	public ClientConnector(String url) {
		this.url = url;
	}

	/**
	 * Whether the server answers at its address.
	 */
	public boolean test() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url + "/").openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			try {
				return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public boolean open(String userName, String password) {
		user = HostServer.getCurrent().login(userName, password);
		return user != null;
	}

	public boolean openFromDB(String userName, String password) {
		return open(userName, password);
	}

	/**
	 * Only a logged-in member of ADMINS may act as another existing user.
	 */
	public boolean switchUser(String userName) {
		if (user == null || !HostServer.getCurrent().hasRole(user.getId(), "ADMINS"))
			return false;
		User target = HostServer.getCurrent().findUser(userName);
		if (target == null)
			return false;
		user = target;
		return true;
	}

	public void close() {
		user = null;
	}

	public User getUser() {
		if (user == null)
			throw new BOFException("连接未打开");
		return user;
	}

	/**
	 * Calls a service of the server. UnionDataService.fillData(tableId) fills the table and
	 * answers its row count; it fails when there is no such table.
	 */
	public InvokeResult remoteInvoke(String service, String method, Object[] args) {
		getUser();
		if (!"UnionDataService".equals(service) || !"fillData".equals(method))
			return new InvokeResult(false, "未知的服务：" + service + "." + method);
		try (Connection conn = HostServer.getCurrent().getConnectionInfo().open();
				PreparedStatement ps = conn.prepareStatement(
						"select table_schema, table_name from information_schema.tables where upper(table_name) = upper(?)")) {
			ps.setString(1, String.valueOf(args[0]));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return new InvokeResult(false, "表不存在：" + args[0]);
				String table = "\"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\"";
				try (ResultSet count = conn.createStatement().executeQuery("select count(*) from " + table)) {
					count.next();
					return new InvokeResult(true, count.getInt(1));
				}
			}
		} catch (SQLException e) {
			return new InvokeResult(false, e.getMessage());
		}
	}
}
