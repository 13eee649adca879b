/*
 * Adds task and schedule entries as one schema upgrade step. It inserts two resource-tree nodes,
 * TASKS and SCHEDULES, under ADVANCED_SECURITY. It then inserts two built-in function rows under
 * CUSTOM_COMMONSETTINGS and grants both functions to the ADMINS role. doUpgrade returns true once
 * every statement has run. On any SQLException it logs the error and returns false, and
 * getNewVersion names the version this step brings the module to.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_1 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);

	/*
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
	 * bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// One prepared insert serves both resource rows, and all ten parameters are set again
			// before the second execute, so no value carries over from the first row. The c_perm
			// XML gives ADMINS READ with inherited set to false.
			PreparedStatement prep = conn
					.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			prep.setString(1, "TASKS");
			prep.setString(2, "任务");
			prep.setString(3, "任务");
			prep.setString(4, "ADVANCED_SECURITY");
			prep.setString(5, "TASKS");
			prep.setInt(6, 570);
			prep.setString(
					7,
					"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
			prep.setString(8, "任务");
			// Created and last-modified each read the clock separately, so the two timestamps can
			// differ by a millisecond or so.
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();
			prep.setString(1, "SCHEDULES");
			prep.setString(2, "计划");
			prep.setString(3, "计划");
			prep.setString(4, "ADVANCED_SECURITY");
			prep.setString(5, "SCHEDULES");
			prep.setInt(6, 560);
			prep.setString(
					7,
					"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
			prep.setString(8, "计划");
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();

			prep.close();
			// Both function rows use c_isbuiltin 1, c_sysid DEFAULT_SYS and parent
			// CUSTOM_COMMONSETTINGS, and the grants below refer to these same two ids.
			prep = conn
					.prepareStatement("insert into t_funclist (c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_COMMONSETTINGS_TASK");
			prep.setString(2, "任务");
			prep.setString(3, "1");
			prep.setString(4, "任务");
			prep.setString(5, "任务");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_COMMONSETTINGS");
			prep.executeUpdate();
			prep.setString(1, "CUSTOM_COMMONSETTINGS_SCHEDULE");
			prep.setString(2, "计划");
			prep.setString(3, "1");
			prep.setString(4, "计划");
			prep.setString(5, "计划");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_COMMONSETTINGS");
			prep.executeUpdate();

			prep.close();
			// ADMINS gets one t_role_func row for each function id inserted above.
			prep = conn
					.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_COMMONSETTINGS_TASK");
			prep.executeUpdate();
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_COMMONSETTINGS_SCHEDULE");
			prep.executeUpdate();
			prep.close();
			return true;
		} catch (SQLException ex) {
			// The message names the module by its package and the target version from
			// getNewVersion, and returning false marks the step as failed.
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to "
					+ this.getNewVersion() + " fail.", ex);
			return false;
		}
	}

	/*
	 * @see bof.repository.UpgradeTask#getNewVersion()
	 */
	@Override
	public String getNewVersion() {
		// The target version is one above the class suffix, so class 0_0_1 moves the module to
		// 0.0.2.
		return "0.0.2";
	}

}
