/*
 * Sets c_pid of the SCHEDULETASK resource node to NULL, so it no longer sits under
 * ADVANCED_SECURITY, where UpgradeTask_0_0_2 placed it.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_4 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_4.class);

	/*
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
	 * bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			// Only the row with this c_resid is touched. If that row is absent, nothing changes
			// and the step still returns true.
			PreparedStatement prep = conn.prepareStatement("update t_restree set c_pid = NULL where c_resid='SCHEDULETASK'");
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
		return "0.0.5";
	}

}
