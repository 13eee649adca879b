/*
 * Adds a SCHEDULEADMIN user in three inserts: a t_user row, a t_group_user row placing it in the
 * DEPARTMENT group, and a t_user_role row giving it the ADMINS role. The method returns true when
 * all three succeed; otherwise it logs the SQLException and returns false.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.UUIDGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_7 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_7.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = conn
					.prepareStatement("insert into t_user(c_userid,"
							+ "c_username, c_useralias, c_userpwd, c_userdesc) "
							+ "values(?, ?, ?, ?, ?)");
			prep.setString(1, "SCHEDULEADMIN");
			prep.setString(2, "scheduleAdmin");
			prep.setString(3, "计划管理员");
			prep.setString(4, "PASSWORD_PLACEHOLDER");
			prep.setString(5, "计划管理员");
			prep.executeUpdate();
			prep.close();

			// A fresh UUID keys the membership row, so each run writes a different c_id.
			String id = UUIDGenerator.generate();

			Statement stat = conn.createStatement();
			stat.executeUpdate("insert into t_group_user(c_id,c_isdefault,c_groupid, c_userid) values('"
					+ id + "',1,'DEPARTMENT', 'SCHEDULEADMIN')");

			// Both inserts share one Statement, which is closed only after the second one has run.
			stat.executeUpdate("insert into t_user_role(c_roleid, c_userid) values('ADMINS','SCHEDULEADMIN')");

			stat.close();

			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.8";
	}
}
