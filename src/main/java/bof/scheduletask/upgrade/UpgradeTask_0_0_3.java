/*
 * Creates the t_schedulelog table as one upgrade step. The statement is built for the given DBType
 * with UpgradeHelper.getCreateSQL. Try-with-resources closes it on success and on failure.
 * UpgradeTask_0_0_10 later rewrites values in its c_scheduletype column.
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

public class UpgradeTask_0_0_3 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_3.class);

	/*
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
	 * bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try (Statement stat = conn.createStatement()) {
			// The column names, value types and flag arrays are index-aligned, with seven entries
			// each. c_id is the only name in the last array.
			// t_schedulelog
			String sql = UpgradeHelper.getCreateSQL(
					type, "t_schedulelog", new String[] {
							"c_id", "c_schedulename", "c_username", "c_scheduletype",
							"c_type", "c_detail", "c_time" },
					new ValueType[] { ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.ASCII,
							ValueType.DATETIME },
					new boolean[] { false, false, false, false, false, true,
							false }, new String[] { "c_id" });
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
		return "0.0.4";
	}

}
