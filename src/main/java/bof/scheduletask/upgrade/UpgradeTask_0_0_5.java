/*
 * Replaces the single CUSTOM_COMMONSETTINGS_SCHEDULETASK function from UpgradeTask_0_0_2 with a
 * function tree under CUSTOM. The tree has a CUSTOM_SCHEDULETASK parent and three children for
 * tasks, schedules and management control. The old function and its grants are deleted first. Then
 * each new function is inserted and granted to ADMINS straight away, parent before children. Any
 * SQLException stops the step, is logged with the package name and target version, and makes
 * doUpgrade return false.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_5 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_5.class);

	/*
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
	 * bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// Deleting by fixed c_funcid clears the old function and every role's grant of it, not
			// only the ADMINS grant that UpgradeTask_0_0_2 added.
			PreparedStatement prep = conn.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_SCHEDULETASK'");
			prep.executeUpdate();
			prep.close();
			prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_COMMONSETTINGS_SCHEDULETASK'");
			prep.executeUpdate();

			prep.close();
			// The parent goes in first because the three children below name CUSTOM_SCHEDULETASK
			// as their c_pfuncid.
			prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_SCHEDULETASK");
			prep.setString(2, "计划任务");
			prep.setString(3, "1");
			prep.setString(4, "计划任务");
			prep.setString(5, "计划任务");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM");
			prep.executeUpdate();

			prep.close();
			// Each function insert is followed at once by its ADMINS grant, and this
			// insert-then-grant pair repeats four times.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_SCHEDULETASK");
			prep.executeUpdate();
			
			prep.close();
			// Each child id is the parent id plus a suffix, for example CUSTOM_SCHEDULETASK_TASK.
			// All four rows set c_isbuiltin to 1 and c_sysid to DEFAULT_SYS.
			prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_SCHEDULETASK_TASK");
			prep.setString(2, "任务");
			prep.setString(3, "1");
			prep.setString(4, "任务");
			prep.setString(5, "任务");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_SCHEDULETASK");
			prep.executeUpdate();
			
			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_SCHEDULETASK_TASK");
			prep.executeUpdate();
			
			prep.close();
			prep = conn.prepareStatement("insert into t_funclist(c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_SCHEDULETASK_SCHEDULE");
			prep.setString(2, "计划");
			prep.setString(3, "1");
			prep.setString(4, "计划");
			prep.setString(5, "计划");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_SCHEDULETASK");
			prep.executeUpdate();
			
			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_SCHEDULETASK_SCHEDULE");
			prep.executeUpdate();
			
			prep.close();
			// This child uses the same label as the SCHEDULEMANAGE resource node that
			// UpgradeTask_0_0_2 added to the resource tree.
			prep = conn.prepareStatement("insert into t_funclist (c_funcid,c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_SCHEDULETASK_SCHEDULEMANAGE");
			prep.setString(2, "管理控制");
			prep.setString(3, "1");
			prep.setString(4, "管理控制");
			prep.setString(5, "管理控制");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_SCHEDULETASK");
			prep.executeUpdate();
			
			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_SCHEDULETASK_SCHEDULEMANAGE");
			prep.executeUpdate();

			// Each earlier prepared statement is closed before the next is made; the last one here.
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
		// The target version is one above the class suffix, so 0_0_5 leads to 0.0.6.
		return "0.0.6";
	}

}
