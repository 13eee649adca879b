/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.connectionpool;

public interface IConnectionInfo {
	String getDriver();

	String getUrl();

	String getUser();

	String getPassword();
}
