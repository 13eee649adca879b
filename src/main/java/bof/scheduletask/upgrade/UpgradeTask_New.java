/*
 * Creates the module's first two tables, t_task keyed by c_taskid and t_schedule keyed by
 * c_scheduleid, using CREATE text that UpgradeHelper builds for the given DBType, and reports
 * version 0.0.1. If either statement fails, the error is logged and false is returned.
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

public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_New.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try (Statement stat = conn.createStatement()) {
			
			// Column names, value types and boolean flags are parallel arrays of equal length, six
			// here and fourteen for t_schedule, so a new column needs an entry at the same index
			// in each of the three.
			String sql = UpgradeHelper.getCreateSQL(type, "t_task", 
					new String[]{"c_taskid", "c_name", "c_alias", "c_desc", "c_type", "c_detail"},
					new ValueType[]{ValueType.STRING, ValueType.STRING,
					ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII}, 
					new boolean[]{false,false,true,true,false,false}, new String[]{"c_taskid"});
			stat.executeUpdate(sql);
			
			// Here the flag is true only for c_alias, c_desc, c_username and c_userpwd.
			sql = UpgradeHelper.getCreateSQL(type, "t_schedule", 
					new String[]{"c_scheduleid", "c_name", "c_alias", "c_desc",
						"c_taskids", "c_retrycount", "c_reteyinterval",  
						"c_status", "c_type", "c_detail", "c_creatuserauth",  
						"c_creatusername", "c_username", "c_userpwd"},
					new ValueType[]{ValueType.STRING, ValueType.STRING,
					ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.INTEGER, ValueType.DATETIME,
					ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
					new boolean[]{false,false,true,true,false,false,false,false,false,false,false, false,true,true}, 
					new String[]{"c_scheduleid"});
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
		return "0.0.1";
	}
}
