/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.repository;

import bof.util.DBType;
import bof.util.ValueType;

public class UpgradeHelper {

	private static String sqlType(DBType dbType, ValueType type) {
		switch (type) {
		case ASCII:
			return "clob";
		case INTEGER:
			return "integer";
		case DATETIME:
			return "timestamp";
		default:
			return "varchar(255)";
		}
	}

	/**
	 * nullables[i] tells whether columns[i] may be null.
	 */
	public static String getCreateSQL(DBType dbType, String table, String[] columns, ValueType[] types,
			boolean[] nullables, String[] primaryKeys) {
		StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			sql.append(columns[i]).append(' ').append(sqlType(dbType, types[i]));
			sql.append(nullables[i] ? " null, " : " not null, ");
		}
		sql.append("primary key (").append(String.join(", ", primaryKeys)).append("))");
		return sql.toString();
	}

	public static String getAddColumnSQL(DBType dbType, String table, String column, ValueType type,
			boolean nullable) {
		return "alter table " + table + " add column " + column + " " + sqlType(dbType, type)
				+ (nullable ? " null" : " not null");
	}
}
