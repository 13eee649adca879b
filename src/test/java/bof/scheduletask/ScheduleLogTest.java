/*
 * Checks that schedule, task and operation log entries written straight through the log module
 * come back through the web calls, filtered by type, time range, schedule name and task name with
 * the newest first, and that the delete calls remove them by time range. One task is shared by two
 * schedules so that the name filters have two schedules to tell apart. The module is committed
 * before any query so that the web layer sees the rows. It also checks that each schedule's last
 * run info in the schedule list follows the status of its latest log.
 */
package bof.scheduletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.scheduletask.schedule.ScheduleBO;
import bof.scheduletask.schedule.ScheduleFactory;
import bof.scheduletask.task.TaskFactory;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Schedule and task logs written through ScheduleLogModule, then read and deleted through the web
 * layer.
 */
public class ScheduleLogTest extends HostTestSupport {

	/**
	 * Parses the fixed log times, all of which fall inside the January range queried below.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Creates a monthly time schedule with no retries under the SCHEDULES folder, using the name
	 * as both name and alias, runs the given task and returns the schedule id.
	 */
	private static String schedule(String name, String taskId) throws Exception {
		return (String) call("ScheduleTaskStorageService", "creatTimeSchedule", name, name, "", taskId, false, "0", "0",
				null, "0", "0", "MONTH", "0 0 1 1 * ?", true, "admin", "", "", "SCHEDULES");
	}

	@Test
	public void logsAreQueriedAndDeleted() throws Exception {
		String taskId = (String) call("ScheduleTaskStorageService", "creatSelfDefineTask", "t", "日报任务", "", "", "TASKS");
		String scheduleId = schedule("日报", taskId);
		String otherId = schedule("周报", taskId);
		ScheduleLogModule logs = ScheduleTaskModule.getInstance().getScheduleLogModule();
		ScheduleBO daily = ScheduleFactory.load(scheduleId);
		ScheduleBO weekly = ScheduleFactory.load(otherId);
		logs.addScheduleExecuteLog("run1", daily, "admin", "执行", ScheduleStatus.SUCCESS, "", FORMAT.parse("2026-01-02 10:00"));
		logs.addTaskExecuteLog(TaskFactory.load(taskId), scheduleId, "run1", FORMAT.parse("2026-01-02 10:00"),
				FORMAT.parse("2026-01-02 10:01"), "ok");
		// The detail holds "]]>", which the query is expected to give back with "be replaced" in
		// its place, as checked further down.
		logs.addOperationLog(daily, "admin", "激活", ScheduleStatus.SUCCESS, "x]]>y", FORMAT.parse("2026-01-02 11:00"));
		logs.addScheduleExecuteLog("run2", weekly, "admin", "执行", ScheduleStatus.HANG, "失败", FORMAT.parse("2026-01-05 10:00"));
		ScheduleTaskModule.getInstance().doCommit();

		String from = "2026-01-01 00:00", to = "2026-01-31 00:00";
		// "全部" takes every type, so this returns the two execution logs and the operation log but
		// not the task log; run2 on January 5 is the newest and comes first.
		JSONArray all = (JSONArray) call("ScheduleSDK", "getScheduleLog", "全部", "TIME", from, to, "", "");
		assertEquals(3, all.length());
		assertEquals("run2", all.getJSONObject(0).getString("id"));
		assertEquals(2, ((JSONArray) call("ScheduleSDK", "getScheduleLog", "执行", "TIME", from, to, "", "")).length());
		// The spaces around the name are not expected to matter: " 日 " matches the two 日报 logs but
		// not 周报, and the 11:00 operation log is newer, so it comes first.
		JSONArray byName = (JSONArray) call("ScheduleSDK", "getScheduleLog", "全部", "TIME", from, to, " 日 ", "");
		assertEquals(2, byName.length());
		assertEquals("xbe replacedy", byName.getJSONObject(0).getString("detail"));
		// A part of the task name finds the schedule log whose run wrote a log for that task, here
		// run1 only.
		JSONArray byTask = (JSONArray) call("ScheduleSDK", "getScheduleLog", "全部", "TIME", from, to, "", "日报任");
		assertEquals(1, byTask.length());
		assertEquals("run1", byTask.getJSONObject(0).getString("id"));
		// An unparsable start time gives an empty array rather than an error.
		assertEquals(0, ((JSONArray) call("ScheduleSDK", "getScheduleLog", "全部", "TIME", "bad", to, "", "")).length());
		JSONArray taskLogs = (JSONArray) call("ScheduleSDK", "getTaskLog", "run1");
		assertEquals("ok", taskLogs.getJSONObject(0).getString("detail"));

		JSONArray schedules = (JSONArray) call("ScheduleSDK", "getAllSchedules");
		assertEquals(2, schedules.length());
		for (int i = 0; i < schedules.length(); i++) {
			String lastInfo = schedules.getJSONObject(i).getJSONObject("runTimeInfo").getString("lastInfo");
			// The HANG log's detail "失败" is appended after the failure text, while the daily
			// schedule's latest execution reads as a success.
			assertTrue(lastInfo, lastInfo.contains(schedules.getJSONObject(i).getString("id").equals(scheduleId)
					? "执行成功。" : "执行失败。失败"));
		}

		// Both deletes answer -1 when a time cannot be parsed.
		assertEquals(-1, call("ScheduleLogModule", "deleteTaskExecuteLog", "bad", to));
		assertEquals(-1, call("ScheduleLogModule", "delete", from, "bad"));
		// From January 5 only the run2 log is in range, so the SDK answers the count "1" as a
		// string.
		assertEquals("1", call("ScheduleSDK", "deleteScheduleLog", "2026-01-05 00:00", to));
		assertEquals(1, call("ScheduleLogModule", "deleteTaskExecuteLog", from, to));
		assertEquals(0, ((JSONArray) call("ScheduleSDK", "getTaskLog", "run1")).length());
		// The run1 execution log and the operation log are the two left.
		assertEquals(2, call("ScheduleLogModule", "delete", from, to));
	}
}
