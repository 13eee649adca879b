/*
 * Regroups the task and schedule entries added by UpgradeTask_0_0_1 under a new SCHEDULETASK node.
 * It inserts SCHEDULETASK under ADVANCED_SECURITY and SCHEDULEMANAGE under SCHEDULETASK, then
 * re-parents TASKS and SCHEDULES to SCHEDULETASK. The two CUSTOM_COMMONSETTINGS_TASK and
 * CUSTOM_COMMONSETTINGS_SCHEDULE functions and their grants are deleted and replaced by one
 * CUSTOM_COMMONSETTINGS_SCHEDULETASK function granted to ADMINS. doUpgrade returns true after the
 * last statement, or logs and returns false on the first SQLException.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_2 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_2.class);

	/*
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
	 * bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// SCHEDULETASK is inserted before the updates below point TASKS and SCHEDULES at it,
			// so the new parent row already exists when they refer to it. Both inserts reuse this
			// statement and rebind all ten parameters.
			PreparedStatement prep = conn
					.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			prep.setString(1, "SCHEDULETASK");
			prep.setString(2, "计划任务");
			prep.setString(3, "计划任务");
			prep.setString(4, "ADVANCED_SECURITY");
			prep.setString(5, "SCHEDULETASK");
			prep.setInt(6, 580);
			prep.setString(
					7,
					"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
			prep.setString(8, "计划任务");
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();
			prep.setString(1, "SCHEDULEMANAGE");
			prep.setString(2, "管理控制");
			prep.setString(3, "管理控制");
			prep.setString(4, "SCHEDULETASK");
			prep.setString(5, "SCHEDULEMANAGE");
			prep.setInt(6, 550);
			prep.setString(
					7,
					"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
			prep.setString(8, "管理控制");
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();

			prep.close();
			// The updates and deletes from here on use fixed literal ids, so they are prepared
			// without parameters.
			prep = conn
					.prepareStatement("update t_restree set c_pid='SCHEDULETASK' where c_resid='TASKS'");
			prep.executeUpdate();
			prep.close();
			prep = conn
					.prepareStatement("update t_restree set c_pid='SCHEDULETASK' where c_resid='SCHEDULES'");
			prep.executeUpdate();

			prep.close();
			// Deleting both the function rows and their t_role_func rows leaves no grant naming a
			// function id that is gone. Each delete matches every role's grant of that id.
			prep = conn
					.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_TASK'");
			prep.executeUpdate();
			prep.close();
			prep = conn
					.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_SCHEDULE'");
			prep.executeUpdate();
			prep.close();
			prep = conn
					.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_COMMONSETTINGS_TASK'");
			prep.executeUpdate();
			prep.close();
			prep = conn
					.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_COMMONSETTINGS_SCHEDULE'");
			prep.executeUpdate();

			prep.close();
			// The replacement keeps CUSTOM_COMMONSETTINGS as parent and c_isbuiltin 1, like the
			// pair it replaces.
			prep = conn
					.prepareStatement("insert into t_funclist (c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_COMMONSETTINGS_SCHEDULETASK");
			prep.setString(2, "计划任务");
			prep.setString(3, "1");
			prep.setString(4, "计划任务");
			prep.setString(5, "计划任务");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_COMMONSETTINGS");
			prep.executeUpdate();

			prep.close();
			prep = conn
					.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			// Only ADMINS receives the new function. Any other role that held the removed pair
			// loses them without a replacement grant.
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_COMMONSETTINGS_SCHEDULETASK");
			prep.executeUpdate();

			prep.close();
			return true;
		} catch (SQLException ex) {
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
		return "0.0.3";
	}

}
