/*
 * Runs tasks through ScheduleSDK's test entry points, which execute a definition once without
 * storing it. They answer with a JSON array of a success flag, a duration and a message. Tasks are
 * also run through stored schedules started on demand. The tests cover self-defined scripts,
 * including nested runs through TaskHelper, data filling into a table, login failures, a schedule
 * logging in with its own user and password, and cancelling a running test from the same HTTP
 * session.
 */
package bof.scheduletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Tasks run once without being stored, and run by schedules, with each way of logging in.
 */
public class RunTaskTest extends HostTestSupport {

	private static JSONArray testScript(String script, String createUser) throws Exception {
		return (JSONArray) call("ScheduleSDK", "testSelfDefineTask", "t", "t", "", script, createUser);
	}

	@Test
	public void selfDefinedScripts() throws Exception {
		JSONArray quiet = testScript("var x = connector.getUser().getName();", "admin");
		assertEquals("true", quiet.getString(0));
		assertTrue(Long.parseLong(quiet.getString(1)) >= 0);
		assertEquals("测试运行成功！", quiet.getString(2));
		// A message put into the context replaces the default success text.
		assertEquals("admin", testScript("context.put('message', connector.getUser().getName());", "admin").getString(2));

		JSONArray broken = testScript("var a = 1;\nnoSuchFunction();", "admin");
		assertEquals("false", broken.getString(0));
		assertTrue(broken.getString(2), broken.getString(2).contains("运行脚本发生错误："));
		assertTrue(broken.getString(2), broken.getString(2).contains("第12行"));

		String stored = (String) call("ScheduleTaskStorageService", "creatSelfDefineTask", "inner", "inner", "",
				"context.put('message', 'inner ran as ' + context.get('taskName'));", "TASKS");
		assertEquals("inner ran as inner", testScript("context.put('message', TaskHelper.executeTaskById(context, '" + stored
				+ "').get('message'));", "admin").getString(2));
		// executeTaskByIds returns one entry per id, including the missing one, so the length is
		// 2.
		assertEquals("2", testScript("context.put('message', '' + TaskHelper.executeTaskByIds(context, ['" + stored
				+ "', 'missing']).length);", "admin").getString(2));
	}

	@Test
	public void fillData() throws Exception {
		try (Connection conn = host.getConnectionInfo().open()) {
			// H2 stores the unquoted name in upper case in schema PUBLIC, which is why the fill
			// call names SALES.
			conn.createStatement().executeUpdate("create table sales (id int)");
		}
		JSONArray filled = (JSONArray) call("ScheduleSDK", "testFillDataTask", "f", "f", "", "ds", "PUBLIC", "SALES", "admin");
		assertEquals("数据填充临时表 SALES 成功", filled.getString(2));
		JSONArray missing = (JSONArray) call("ScheduleSDK", "testFillDataTask", "f", "f", "", "ds", "PUBLIC", "NOPE", "admin");
		assertEquals("数据填充临时表 NOPE 失败", missing.getString(2));
	}

	@Test
	public void loginFailures() throws Exception {
		assertTrue(testScript("", "ghost").getString(2).contains("无法使用“ghost”登录BI.Office服务器。"));
		ScheduleTaskConfiguration config = ScheduleTaskConfiguration.getInstance();
		String server = config.getBiofficeUrl();
		// The configuration is a shared singleton, so the URL is restored in finally to keep later
		// tests in this class working.
		config.setBiofficeUrl("http://localhost:1/bioffice");
		try {
			assertTrue(testScript("", "admin").getString(2).contains("访问BI.Office服务器地址“http://localhost:1/bioffice”失败。"));
		} finally {
			config.setBiofficeUrl(server);
		}
	}

	private static String ranWith(String user, String password) throws Exception {
		String task = (String) call("ScheduleTaskStorageService", "creatSelfDefineTask", "own", "own", "",
				"context.put('message', 'as ' + connector.getUser().getName());", "TASKS");
		// Putting the password in the schedule name keeps each call's logs apart when they are
		// searched by name.
		String name = "own-" + password;
		String id = (String) call("ScheduleTaskStorageService", "creatTimeSchedule", name, name, "", task, false, "0", "0",
				null, "0", "0", "WEEK", "0 0 0 1 1 ? 2099", false, "", user, password, "SCHEDULES");
		call("ScheduleSDK", "run", id);
		// A one-element array lets the lambda hand the found logs out, since captured locals must
		// be effectively final.
		JSONArray[] logs = new JSONArray[1];
		assertTrue(waitFor(10, () -> (logs[0] = (JSONArray) call("ScheduleSDK", "getScheduleLog", "执行", "TIME",
				"2000-01-01 00:00", "2100-01-01 00:00", name, "")).length() > 0));
		return ((JSONArray) call("ScheduleSDK", "getTaskLog", logs[0].getJSONObject(0).getString("id"))).getJSONObject(0)
				.getString("detail");
	}

	@Test
	public void scheduleLogsInWithItsOwnUser() throws Exception {
		assertEquals("as admin", ranWith("admin", "admin"));
		assertTrue(ranWith("admin", "wrong").contains("无法使用“admin”登录BI.Office服务器。"));
	}

	@Test
	public void runningTestIsCancelledFromTheSameSession() throws Exception {
		// Cancelling with nothing running must still answer without error.
		call("ScheduleSDK", "cancleRunningTask");
		ExecutorService other = Executors.newSingleThreadExecutor();
		Future<JSONArray> running = other.submit(() -> testScript("java.lang.Thread.sleep(30000);", "admin"));
		// Gives the other thread time to start the script. The default CookieManager set at boot
		// puts both calls in one session.
		Thread.sleep(1000);
		call("ScheduleSDK", "cancleRunningTask");
		JSONArray result = running.get();
		assertEquals("false", result.getString(0));
		assertEquals("任务执行被中止", result.getString(2));
		// Well under the script's 30-second sleep, so the run was stopped rather than finished.
		assertTrue(Long.parseLong(result.getString(1)) < 20000);
		other.shutdown();
	}
}
