/*
 * Resets the menu functions of the schedule-task module. For each of four function ids it deletes
 * the rows in t_funclist and t_role_func, then inserts them again with fixed names, a parent link
 * and a grant to the ADMINS role. One PreparedStatement variable is reused and is closed before
 * each new statement is prepared. Any SQLException stops the sequence, is logged and makes
 * doUpgrade return false; otherwise it returns true.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_6 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_6.class);

	/**
	 * The deletes come first so that the inserts below never meet rows for the same ids left by
	 * earlier runs; a delete that finds nothing just updates zero rows.
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = conn
					.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_SCHEDULETASK'");
			prep.executeUpdate();
			
			prep.close();
			// Each grant is removed along with its function row, so t_role_func keeps no reference
			// to an id that is about to be created again.
			prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_SCHEDULETASK'");
			prep.executeUpdate();
			
			prep.close();
			prep = conn
					.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_SCHEDULETASK_TASK'");
			prep.executeUpdate();
			
			prep.close();
			prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_SCHEDULETASK_TASK'");
			prep.executeUpdate();

			prep.close();
			prep = conn
					.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_SCHEDULETASK_SCHEDULE'");
			prep.executeUpdate();
			
			prep.close();
			prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_SCHEDULETASK_SCHEDULE'");
			prep.executeUpdate();
			
			prep.close();
			prep = conn
					.prepareStatement("delete  from  t_funclist where c_funcid = 'CUSTOM_SCHEDULETASK_SCHEDULEMANAGE'");
			prep.executeUpdate();
			
			prep.close();
			prep = conn.prepareStatement("delete  from  t_role_func where c_funcid = 'CUSTOM_SCHEDULETASK_SCHEDULEMANAGE'");
			prep.executeUpdate();
			
			
			prep.close();
			// The parent function is inserted before its three children, so when each child names
			// CUSTOM_SCHEDULETASK in c_pfuncid, that row already exists.
			prep = conn.prepareStatement("insert into t_funclist(c_funcid,"
					+ "c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) "
					+ "values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_SCHEDULETASK");
			prep.setString(2, "计划任务");
			// c_isbuiltin is set to "1" and c_sysid to DEFAULT_SYS for all four functions.
			prep.setString(3, "1");
			prep.setString(4, "计划任务");
			prep.setString(5, "计划任务");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM");
			prep.executeUpdate();

			prep.close();
			// Each function row is followed by a matching grant to the ADMINS role, which ends up
			// holding all four entries.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid,"
					+ "c_funcid) " + "values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_SCHEDULETASK");
			prep.executeUpdate();
			
			prep.close();
			prep = conn.prepareStatement("insert into t_funclist(c_funcid,"
					+ "c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) "
					+ "values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_SCHEDULETASK_TASK");
			prep.setString(2, "任务");
			prep.setString(3, "1");
			prep.setString(4, "任务");
			prep.setString(5, "任务");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_SCHEDULETASK");
			prep.executeUpdate();

			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid,"
					+ "c_funcid) " + "values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_SCHEDULETASK_TASK");
			prep.executeUpdate();

			prep.close();
			prep = conn.prepareStatement("insert into t_funclist(c_funcid,"
					+ "c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) "
					+ "values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_SCHEDULETASK_SCHEDULE");
			prep.setString(2, "计划");
			prep.setString(3, "1");
			prep.setString(4, "计划");
			prep.setString(5, "计划");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_SCHEDULETASK");
			prep.executeUpdate();

			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid,"
					+ "c_funcid) " + "values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_SCHEDULETASK_SCHEDULE");
			prep.executeUpdate();

			prep.close();
			prep = conn.prepareStatement("insert into t_funclist(c_funcid,"
					+ "c_funcalias, c_isbuiltin, c_funcname, c_funcdesc, c_sysid, c_pfuncid) "
					+ "values(?,?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_SCHEDULETASK_SCHEDULEMANAGE");
			prep.setString(2, "管理控制");
			prep.setString(3, "1");
			prep.setString(4, "管理控制");
			prep.setString(5, "管理控制");
			prep.setString(6, "DEFAULT_SYS");
			prep.setString(7, "CUSTOM_SCHEDULETASK");
			prep.executeUpdate();

			prep.close();
			prep = conn.prepareStatement("insert into t_role_func(c_roleid,"
					+ "c_funcid) " + "values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_SCHEDULETASK_SCHEDULEMANAGE");
			prep.executeUpdate();
			
			prep.close();
			return true;
		} catch (SQLException ex) {
			// For this class the message reads "Upgrade module 'bof.scheduletask.upgrade' to 0.0.7
			// fail.", and the exception is passed to the logger with it.
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	/**
	 * This is the version the module reaches after this task; the next task, UpgradeTask_0_0_7,
	 * reports 0.0.8.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.7";
	}
}
