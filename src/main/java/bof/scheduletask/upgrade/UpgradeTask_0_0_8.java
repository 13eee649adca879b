/*
 * Adds the string columns c_scheduleid and c_runstatus to t_schedulelog, using ALTER text that
 * UpgradeHelper builds for the given DBType. Try-with-resources closes the statement. If the first
 * column fails, the second is never attempted and false is returned.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_8 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_8.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try (Statement stat = conn.createStatement()) {
			
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_schedulelog", "c_scheduleid", ValueType.STRING,true);
			stat.executeUpdate(sql);
			
			sql = UpgradeHelper.getAddColumnSQL(type, "t_schedulelog", "c_runstatus", ValueType.STRING,true);
			stat.executeUpdate(sql);
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.9";
	}
}
