/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.repository;

import bof.connectionpool.IConnectionInfo;

public interface IRepository {
	IConnectionInfo getConnectionInfo();
}
