/*
 * Rewrites stored text values in t_schedulelog to their upper-case form. One update turns the
 * schedule type Time into TIME. A single batch does the same for six run-status values.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_10 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_10.class);

	/*
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
	 * bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = "update t_schedulelog set c_scheduletype=? where c_scheduletype=?";
			PreparedStatement prepStmt = conn.prepareStatement(sql);
			
			String scheduleType = "Time";
			// Parameter 1 is the new value and parameter 2 the value being matched, so Time
			// becomes TIME.
			prepStmt.setString(1, scheduleType.toUpperCase());
			prepStmt.setString(2, scheduleType);
			prepStmt.executeUpdate();
			
			sql = "update t_schedulelog set c_runstatus=? where c_runstatus=?";
			prepStmt.close();
			prepStmt = conn.prepareStatement(sql);
			
			String[] values = new String[] {"Active", "DeActive", "Running", "Retry", "Success", "Hang" };
			for (String value : values) {
				prepStmt.setString(1, value.toUpperCase());
				prepStmt.setString(2, value);
				prepStmt.addBatch();
			}
			// All six status updates run as one batch, for example DeActive becomes DEACTIVE.
			prepStmt.executeBatch();
			prepStmt.close();
			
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
		return "0.0.11";
	}

}
