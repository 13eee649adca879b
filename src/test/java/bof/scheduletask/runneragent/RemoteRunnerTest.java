/*
 * Points the remote agent at the host's own url and makes it the module's runner agent before each
 * test, so SDK calls go over HTTP to the host's controller, which runs them with its local agent.
 * After each test, the local agent and the local run setting are restored so that other test
 * classes run in-process. The tests check that listing, activation, deactivation, reactivation and
 * an immediate run reach the host, and that a test run started with the remote setting logs in.
 * The last test checks that an unreachable host gives an empty list and a logged error, not an
 * exception.
 */
package bof.scheduletask.runneragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.scheduletask.HostTestSupport;
import bof.scheduletask.ISchedule;
import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleTaskConfiguration;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.schedule.ScheduleFactory;
import bof.scheduletask.schedule.TimeScheduleBO;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The booted host plays both parts: its module forwards through RemoteRunnerAgent to its own
 * controller, which answers with the local agent that runs the schedules.
 */
public class RemoteRunnerTest extends HostTestSupport {

	@Before
	public void forwardToTheRunningHost() {
		// url is the base address of the booted host.
		RemoteRunnerAgent.getInstance().setRemoteServer(url);
		ScheduleTaskModule.getInstance().setRunnerAgent(RemoteRunnerAgent.getInstance());
	}

	@After
	public void runLocally() {
		ScheduleTaskModule.getInstance().setRunnerAgent(LocalRunnerAgent.getInstance());
		ScheduleTaskConfiguration.getInstance().setRunAt("local");
	}

	/**
	 * Creates a task whose script is "1;" and a weekly time schedule running it under SELF_ADMIN,
	 * and returns the schedule's id.
	 */
	private static String schedule(String name, String cron) throws Exception {
		String task = (String) call("ScheduleTaskStorageService", "creatSelfDefineTask", name, name, "", "1;", "SELF_ADMIN");
		return (String) call("ScheduleTaskStorageService", "creatTimeSchedule", name, name, "", task, false, "0", "0",
				null, "0", "0", "WEEK", cron, true, "admin", "", "", "SELF_ADMIN");
	}

	/**
	 * The schedule as the remote list gives it, or null.
	 */
	private static JSONObject listed(String id) throws Exception {
		// Fetches the whole list through the remote agent and searches it by id.
		JSONArray list = (JSONArray) call("ScheduleSDK", "getAllSchedules");
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id")))
				return list.getJSONObject(i);
		}
		return null;
	}

	private static boolean ran(JSONObject schedule) {
		// optString gives "" when there is no lastInfo, so a schedule that has not run reads as
		// false.
		return schedule.getJSONObject("runTimeInfo").optString("lastInfo").contains("执行成功");
	}

	@Test
	public void operationsReachTheRunningHost() throws Exception {
		// Fires once within seconds, then not before next year, so that no run overlaps the calls below.
		String id = schedule("remote daily", soon("s m H d M '?'"));
		JSONObject listed = listed(id);
		assertEquals("DEACTIVE", listed.getString("status"));
		assertEquals("admin", listed.getString("creatusername"));
		// The start time survives the trip through the remote answer unchanged.
		assertEquals(((JSONObject) call("ScheduleTaskStorageService", "queryScheduleById", id)).getLong("startTime"),
				listed.getLong("startTime"));
		// A schedule as the list builds it from the answer saves as it came.
		for (ISchedule built : RemoteRunnerAgent.getInstance().getScheduleList()) {
			if (id.equals(built.getId()))
				built.setStatus(ScheduleStatus.DEACTIVE);
		}
		ScheduleTaskModule.getInstance().doCommit();
		// Saving the built copy does not shift the stored start time.
		assertEquals(listed.getLong("startTime"), ((TimeScheduleBO) ScheduleFactory.load(id)).getStartTime().getTime());

		assertEquals(true, call("ScheduleSDK", "active", id));
		// Waits until the remote list shows a successful run.
		assertTrue(waitFor(10, () -> ran(listed(id))));

		// A trigger made again within the second of its fire time would fire once more.
		Thread.sleep(1100);
		assertEquals(true, call("ScheduleSDK", "deactive", id));
		assertEquals("DEACTIVE", listed(id).getString("status"));
		assertEquals(true, call("ScheduleSDK", "reactive", id));
		// Reactivation is awaited, since the status may change only after the call returns.
		assertTrue(waitFor(5, () -> "ACTIVE".equals(listed(id).getString("status"))));
		assertEquals(true, call("ScheduleSDK", "deactive", id));

		// The cron's only fire time is in 2099, so any run comes from the run call; afterwards the
		// schedule is still DEACTIVE.
		String other = schedule("remote once", "0 0 0 1 1 ? 2099");
		assertEquals(true, call("ScheduleSDK", "run", other));
		assertTrue(waitFor(10, () -> ran(listed(other))));
		assertEquals("DEACTIVE", listed(other).getString("status"));
	}

	@Test
	public void testRunLogsInWithThePasswordOfTheRunningHost() throws Exception {
		// Test runs now go through the remote host, which must accept the login.
		ScheduleTaskConfiguration.getInstance().setRunAt("remote");
		JSONArray result = (JSONArray) call("ScheduleSDK", "testSelfDefineTask", "t", "t", "", "1;", "admin");
		assertEquals(result.toString(), "true", result.getString(0));
	}

	@Test
	public void unreachableHostGivesNothingAndLogsIt() throws Exception {
		String id = schedule("unreachable", "0 0 0 1 1 ? 2099");
		StringWriter logged = new StringWriter();
		// Captures the agent's log messages as plain text lines.
		Logger.getLogger(RemoteRunnerAgent.class).addAppender(new WriterAppender(new PatternLayout("%m%n"), logged));
		// Nothing is expected to listen on port 1, so every call fails to connect.
		RemoteRunnerAgent.getInstance().setRemoteServer("http://localhost:1/bioffice");

		assertEquals(0, ((JSONArray) call("ScheduleSDK", "getAllSchedules")).length());
		assertTrue(logged.toString().contains("远程调度异常"));
		// Activation still answers true when the host cannot be reached.
		assertEquals(true, call("ScheduleSDK", "active", id));

		ScheduleTaskConfiguration.getInstance().setRunAt("remote");
		JSONArray result = (JSONArray) call("ScheduleSDK", "testSelfDefineTask", "t", "t", "", "1;", "admin");
		assertEquals("false", result.getString(0));
		// The failed test run's message names scheduleAdmin.
		assertTrue(result.getString(2).contains("scheduleAdmin"));
	}
}
