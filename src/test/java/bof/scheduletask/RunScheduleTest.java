/*
 * Drives time schedules end to end through ScheduleSDK over the rmi servlet, then polls for the
 * logs and status changes the runner writes. Helpers create self-defined tasks and time schedules,
 * read a schedule's status, and fetch schedule logs of one kind by schedule name over a wide
 * window. The Quartz scheduler behind the local runner is reached directly to inspect and fire
 * triggers. The tests cover ordered firing with a shared context, retry, one-off schedules,
 * unparsable cron, manual runs and cancellation by deactivation.
 */
package bof.scheduletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.scheduletask.runner.TimeScheduleRunner;
import bof.scheduletask.runneragent.LocalRunnerAgent;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.Trigger;

/**
 * Schedules activated, fired, retried, run and deactivated through ScheduleSDK on the web layer.
 */
public class RunScheduleTest extends HostTestSupport {

	/**
	 * A window wide enough to contain every log these tests write.
	 */
	private static final String FROM = "2000-01-01 00:00", TO = "2100-01-01 00:00";

	private static String task(String script) throws Exception {
		return (String) call("ScheduleTaskStorageService", "creatSelfDefineTask", "t", "t", "", script, "TASKS");
	}

	/**
	 * Only name, tasks, retry count, time type and cron vary. The retry interval is fixed at "1",
	 * and the schedule runs as admin.
	 */
	private static String schedule(String name, String taskids, String retrycount, String timetype, String cron)
			throws Exception {
		return (String) call("ScheduleTaskStorageService", "creatTimeSchedule", name, name, "", taskids, false,
				retrycount, "1", null, "0", "0", timetype, cron, true, "admin", "", "", "SCHEDULES");
	}

	private static String status(String id) throws Exception {
		return ((JSONObject) call("ScheduleTaskStorageService", "queryScheduleById", id)).getString("status");
	}

	private static JSONArray logs(String type, String scheduleName) throws Exception {
		return (JSONArray) call("ScheduleSDK", "getScheduleLog", type, "TIME", FROM, TO, scheduleName, "");
	}

	/**
	 * True when any log of that kind for the schedule has a detail containing the text; a
	 * substring is enough.
	 */
	private static boolean logged(String type, String scheduleName, String detail) throws Exception {
		JSONArray found = logs(type, scheduleName);
		for (int i = 0; i < found.length(); i++) {
			if (found.getJSONObject(i).getString("detail").contains(detail))
				return true;
		}
		return false;
	}

	/**
	 * The local runner's Quartz scheduler for TIME schedules holds a trigger named "trigger" plus
	 * the schedule id in NORMAL_GROUP. While the schedule is retrying, it also holds a trigger of
	 * that name in RETRY_GROUP.
	 */
	private static Scheduler quartz() {
		return ((TimeScheduleRunner) LocalRunnerAgent.getInstance().getRunner(ScheduleType.TIME)).getQuartz();
	}

	@Test
	public void activatedScheduleFiresItsTasksInOrder() throws Exception {
		// Both tasks share one context, so the second reads the order value the first put, giving
		// "second after 1".
		String first = task("context.put('order', '1'); context.put('message', 'first ' + connector);");
		String second = task("context.put('message', 'second after ' + context.get('order'));");
		// Fires once within seconds, then not before next year, so that no run overlaps the calls below.
		String id = schedule("fired", first + "," + second, "0", "WEEK", soon("s m H d M '?'"));
		assertEquals(true, call("ScheduleSDK", "active", id));
		assertEquals("ACTIVE", status(id));
		// The activation log's detail carries the first run time.
		assertTrue(logged("激活", "fired", "首次运行时间："));
		assertTrue(waitFor(15, () -> logs("执行", "fired").length() > 0));
		JSONObject log = logs("执行", "fired").getJSONObject(0);
		assertEquals("SUCCESS", log.getString("runStatus"));
		JSONArray taskLogs = (JSONArray) call("ScheduleSDK", "getTaskLog", log.getString("id"));
		assertEquals(2, taskLogs.length());
		// connector's string form starts with the SDK's ClientConnector class name.
		assertTrue(taskLogs.getJSONObject(0).getString("detail").startsWith("first bof.sdk.ClientConnector"));
		assertEquals("second after 1", taskLogs.getJSONObject(1).getString("detail"));
		// The status returns to ACTIVE after a run, but not necessarily at once, so it is polled.
		assertTrue(waitFor(5, () -> "ACTIVE".equals(status(id))));

		JSONObject shown = ((JSONArray) call("ScheduleSDK", "getAllSchedules")).getJSONObject(0);
		assertTrue(shown.getJSONObject("runTimeInfo").getString("lastInfo").contains("执行成功。"));
		// nextInfo is the next fire time in the form yyyy-MM-dd HH:mm.
		assertTrue(shown.getJSONObject("runTimeInfo").getString("nextInfo").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		// A trigger made again within the second of its fire time would fire once more.
		Thread.sleep(1100);
		assertEquals(true, call("ScheduleSDK", "reactive", id));
		assertTrue(logged("变更", "fired", "变更成功。"));
		call("ScheduleSDK", "setScheduleStatus", id, "DEACTIVE");
		assertEquals("DEACTIVE", status(id));
		assertTrue(logged("移除", "fired", "移除成功。"));
	}

	@Test
	public void unparsableCronLeavesTheScheduleUnloaded() throws Exception {
		// A task with an empty script is enough, since activation fails before any run.
		String id = schedule("badcron", task(""), "0", "WEEK", "not a cron");
		call("ScheduleSDK", "active", id);
		assertEquals("DEACTIVE", status(id));
		assertEquals("HANG", logs("激活", "badcron").getJSONObject(0).getString("runStatus"));
	}

	@Test
	public void failingRunGoesToRetryThenResumes() throws Exception {
		// The system property outlives a run in the same JVM, so only the first firing throws and
		// any later one succeeds.
		String id = schedule("retry", task("if (!java.lang.System.getProperty('retried')) {"
				+ " java.lang.System.setProperty('retried', 'yes'); throw 'first run fails'; }"), "1", "WEEK", "0/2 * * * * ?");
		call("ScheduleSDK", "active", id);
		// With retry count 1 and a cron firing every two seconds, the first failure soon moves the
		// schedule to RETRY.
		assertTrue(waitFor(15, () -> "RETRY".equals(status(id))));
		String job = "schedulejob" + id;
		// While retrying, the normal trigger is paused and a retry trigger exists beside it.
		assertEquals(Trigger.STATE_PAUSED, quartz().getTriggerState("trigger" + id, TimeScheduleRunner.NORMAL_GROUP));
		assertTrue(quartz().getTrigger("trigger" + id, TimeScheduleRunner.RETRY_GROUP) != null);
		assertTrue(logged("执行", "retry", "转入重试状态。"));
		JSONObject failed = logs("执行", "retry").getJSONObject(0);
		String detail = ((JSONArray) call("ScheduleSDK", "getTaskLog", failed.getString("id"))).getJSONObject(0).getString("detail");
		assertTrue(detail, detail.contains("运行脚本发生错误：first run fails"));

		// The retry's last firing, as its trigger gives it once the interval has passed.
		quartz().triggerJob(job, TimeScheduleRunner.RETRY_GROUP);
		assertTrue(waitFor(10, () -> logged("重试", "retry", "转入启动状态。")));
		assertEquals("SUCCESS", logs("重试", "retry").getJSONObject(0).getString("runStatus"));
		// A successful retry removes the retry trigger before the status returns to ACTIVE.
		assertTrue(quartz().getTrigger("trigger" + id, TimeScheduleRunner.RETRY_GROUP) == null);
		assertTrue(waitFor(5, () -> "ACTIVE".equals(status(id))));
		call("ScheduleSDK", "deactive", id);

		// Two retries no time apart make a trigger that Quartz refuses: the schedule stays active.
		String refused = (String) call("ScheduleTaskStorageService", "creatTimeSchedule", "refused", "refused", "",
				task("throw 'fails';"), false, "2", "0", null, "0", "0", "WEEK", soon("s m H d M '?'"), true, "admin", "",
				"", "SCHEDULES");
		call("ScheduleSDK", "active", refused);
		assertTrue(waitFor(15, () -> logged("执行", "refused", "无法转换到重试状态。")));
		assertTrue(waitFor(5, () -> "ACTIVE".equals(status(refused))));
		call("ScheduleSDK", "deactive", refused);
	}

	@Test
	public void failingOnceScheduleStops() throws Exception {
		// The ONCE type with a year field in the cron fires a single time; after that failure the
		// schedule stops instead of waiting for another firing.
		String id = schedule("once", task("throw 'fails';"), "0", "ONCE", soon("s m H d M '?' yyyy"));
		call("ScheduleSDK", "active", id);
		assertTrue(waitFor(15, () -> logged("执行", "once", "不再触发，转入停止状态。")));
		assertTrue(waitFor(5, () -> "DEACTIVE".equals(status(id))));
	}

	@Test
	public void manualRunRestoresTheStatusAndDeactivationInterruptsIt() throws Exception {
		// The cron fires far ahead, so only the manual run executes here.
		String quick = schedule("manual", task("context.put('message', 'manual');"), "0", "WEEK", "0 0 0 1 1 ? 2099");
		call("ScheduleSDK", "active", quick);
		assertEquals(true, call("ScheduleSDK", "run", quick));
		assertTrue(waitFor(10, () -> logs("执行", "manual").length() > 0));
		assertTrue(waitFor(5, () -> "ACTIVE".equals(status(quick))));
		call("ScheduleSDK", "deactive", quick);

		// The first task sleeps long enough for the deactivation to land mid-run, and the second
		// task is then skipped.
		String slow = schedule("slow", task("java.lang.Thread.sleep(30000);") + "," + task(""), "0", "WEEK", "0 0 0 1 1 ? 2099");
		call("ScheduleSDK", "run", slow);
		assertTrue(waitFor(10, () -> "RUNNING".equals(status(slow))));
		call("ScheduleSDK", "deactive", slow);
		assertTrue(waitFor(10, () -> logs("执行", "slow").length() > 0));
		JSONObject log = logs("执行", "slow").getJSONObject(0);
		// A run cut short by deactivation is logged as HANG.
		assertEquals("HANG", log.getString("runStatus"));
		JSONArray taskLogs = (JSONArray) call("ScheduleSDK", "getTaskLog", log.getString("id"));
		assertTrue(taskLogs.toString(), taskLogs.toString().contains("计划的执行被取消，该任务终止执行！"));
		assertTrue(taskLogs.toString().contains("前面的任务执行失败或被取消，该任务跳过执行！"));
		assertTrue(waitFor(5, () -> "DEACTIVE".equals(status(slow))));
	}
}
