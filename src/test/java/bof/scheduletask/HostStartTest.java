/*
 * Checks what the host's start leaves behind. The schema is at the latest module version with
 * empty task tables, and the SCHEDULETASK tree, the admin functions and the schedule admin user
 * are in place. The admin has a fresh password, the configuration comes from the web root with a
 * local runner agent, and the rmi servlet refuses a bad password.
 */
package bof.scheduletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.scheduletask.runneragent.LocalRunnerAgent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The host's start with the module: the upgrade chain, the configuration from the web root and
 * the schedule admin's password.
 */
public class HostStartTest extends HostTestSupport {

	/**
	 * Returns the first column of the first row as text, or null when there is no row; a count
	 * comes back as e.g. "0".
	 */
	private static String one(String sql) throws SQLException {
		try (Connection conn = host.getConnectionInfo().open(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void upgradesBringTheSchemaToTheLastVersion() throws Exception {
		assertEquals("0.0.12", one("select c_version from t_moduleversion where c_module = 'bof.scheduletask'"));
		for (String table : new String[] { "t_task", "t_schedule", "t_tasklog" })
			assertEquals("0", one("select count(*) from " + table));
		// count(column) skips nulls, so this asserts that no log row has a schedule id or a run
		// status set.
		assertEquals("0", one("select count(c_scheduleid) + count(c_runstatus) from t_schedulelog"));
		// The SCHEDULETASK node is a root, so its parent column is null.
		assertEquals(null, one("select c_pid from t_restree where c_resid = 'SCHEDULETASK'"));
		assertEquals("3", one("select count(*) from t_restree where c_pid = 'SCHEDULETASK' and c_resid in ('TASKS', 'SCHEDULES', 'SCHEDULEMANAGE')"));
		assertEquals("4", one("select count(*) from t_role_func where c_roleid = 'ADMINS' and c_funcid like 'CUSTOM_SCHEDULETASK%'"));
		assertEquals("0", one("select count(*) from t_funclist where c_funcid like 'CUSTOM_COMMONSETTINGS%'"));
		assertEquals("scheduleAdmin", one("select c_username from t_user where c_userid = 'SCHEDULEADMIN'"));
	}

	@Test
	public void scheduleAdminGetsANewPasswordAndIsEnabled() throws Exception {
		String password = ScheduleTaskModule.getInstance().getScheduleAdminPassword();
		assertEquals(password, one("select c_userpwd from t_user where c_userid = 'SCHEDULEADMIN' and c_isenabled = '1'"));
		// The stored password must differ from the placeholder value, showing that start replaced
		// it.
		assertTrue(!"PASSWORD_PLACEHOLDER".equals(password));
	}

	@Test
	public void configurationComesFromTheWebRoot() {
		ScheduleTaskConfiguration config = ScheduleTaskConfiguration.getInstance();
		assertEquals(url, config.getBiofficeUrl());
		assertTrue(config.isLocal());
		assertTrue(ScheduleTaskModule.getInstance().getRunnerAgent() instanceof LocalRunnerAgent);
	}

	@Test
	public void callsWithAWrongPasswordAreRefused() throws Exception {
		// The same call made as admin succeeds and lists no schedules, since this class creates
		// none.
		assertTrue(rmiAs("admin", "wrong", "ScheduleSDK", "getAllSchedules").has("error"));
		assertEquals(0, ((org.json.JSONArray) call("ScheduleSDK", "getAllSchedules")).length());
	}
}
