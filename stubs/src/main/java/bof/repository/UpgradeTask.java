/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.repository;

import bof.util.DBType;

import java.sql.Connection;

/**
 * One step of a module's schema upgrade: UpgradeTask_New on a fresh install, then the class named
 * after the stored version, until none is found.
 */
public abstract class UpgradeTask {

	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();
}
