/*
 * Upper-cases the stored c_type and c_status codes in t_schedule, with one update for the type and
 * one batch for the status. If any SQLException occurs, the method logs it and returns false.
 */
package bof.scheduletask.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_9 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_9.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = "update t_schedule set c_type=? where c_type=?";
			PreparedStatement prepStmt = conn.prepareStatement(sql);
			// TIME is bound as the new value and Time as the value to match, so a row with c_type
			// Time becomes TIME.
			String v = "Time";
			prepStmt.setString(1, v.toUpperCase());
			prepStmt.setString(2, v);
			prepStmt.executeUpdate();
			
			sql = "update t_schedule set c_status=? where c_status=?";
			prepStmt.close();
			prepStmt = conn.prepareStatement(sql);
			// All six status pairs go into one batch; DeActive, for instance, becomes DEACTIVE.
			String[] values = new String[]{"Active", "DeActive", "Running", "Retry", "Success", "Hang"};
			for(String value:values){
				prepStmt.setString(1, value.toUpperCase());
				prepStmt.setString(2, value);
				prepStmt.addBatch();
			}
			prepStmt.executeBatch();
			
			prepStmt.close();
			
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.10";
	}
}
