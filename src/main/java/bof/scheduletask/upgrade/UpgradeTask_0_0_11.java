/*
 * Creates the t_tasklog table as one upgrade step. UpgradeHelper.getCreateSQL builds the statement
 * for the given DBType. Try-with-resources closes the Statement whether the update succeeds or
 * throws. An SQLException is logged and reported as false.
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

public class UpgradeTask_0_0_11 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_11.class);

	/*
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
	 * bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try (Statement stat = conn.createStatement()) {
			
			// t_tasklog
			String sql = UpgradeHelper.getCreateSQL(type, "t_tasklog", new String[] {
							"c_id", "c_taskid", "c_taskname", "c_tasktype", "c_scheduleid",
							"c_schedulelogid", "c_begintime", "c_endtime", "c_detail" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.ASCII },
					new boolean[] { false, false, false, false, true, true, false, false, true },
					new String[] { "c_id" });
			stat.executeUpdate(sql);
			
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
		return "0.0.12";
	}

}
