/*
 * Drives the storage service through the web layer for each kind of task (self-defined script,
 * data fill and report export) and for time schedules: each is created, read back, updated and
 * read again. The tests also check that the catalog tree entry follows the folder and the updated
 * alias. Through rmi, unknown ids come back as an answer that carries an error key. The SDK's
 * script previews and its folder check are compared with their expected text.
 */
package bof.scheduletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.catalogtree.ICatalogElement;
import bof.scheduletask.task.TaskFactory;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Tasks and schedules created, queried and updated through the web layer's storage service.
 */
public class StorageServiceTest extends HostTestSupport {

	private static final String SERVICE = "ScheduleTaskStorageService";

	/**
	 * Reads a task back as the JSON object that the web layer returns.
	 */
	private static JSONObject queryTask(String id) throws Exception {
		return (JSONObject) call(SERVICE, "queryTaskById", id);
	}

	@Test
	public void tasksOfEachKind() throws Exception {
		// The script is stored with its "\r\n" line end turned into "\n".
		String selfId = (String) call(SERVICE, "creatSelfDefineTask", "self", "自定义", "d", "var a = 1;\r\n", "TASKS");
		assertEquals("var a = 1;\n", queryTask(selfId).getString("templateScript"));
		call(SERVICE, "updateSelfDefineTask", selfId, "self", "自定义2", "d2", "var b = 2;");
		assertEquals("var b = 2;", queryTask(selfId).getString("templateScript"));
		// The task is also a catalog tree element under the folder given at creation, and the
		// update changes its alias.
		ICatalogElement node = host.getCatalogTreeModule().getCatalogElementById(selfId);
		assertEquals("TASKS", ((bof.catalogtree.CatalogElement) node).getParentId());
		assertEquals("自定义2", node.getAlias());

		// The update replaces the data source "ds" with "ds2" and the table "T1" with "T2".
		String fillId = (String) call(SERVICE, "createFillDataTask", "fill", "填充", "", "ds", "PUBLIC", "T1", "TASKS");
		call(SERVICE, "updateFillDataTask", fillId, "fill", "填充", "", "ds2", "PUBLIC", "T2");
		JSONObject fill = queryTask(fillId);
		assertEquals("FILLDATA", fill.getString("type"));
		assertEquals("T2", fill.getString("tableid"));
		assertEquals("ds2", fill.getString("datasrcid"));

		// Parameter settings are passed as a flat list of triples (id, value, display); the
		// update's six items come back as two rows, the second being ["p2","c","C"].
		String exportId = (String) call(SERVICE, "createExportReportTask", "export", "导出", "", "R1", "CSV",
				"{\"pathId\":\"\",\"delimiter\":\";\"}", Arrays.asList("p1", "a", "A"), "FILE", "/tmp/", false, "TASKS");
		call(SERVICE, "updateExportReportTask", exportId, "export", "导出", "", "R2", "TXT", "{}",
				Arrays.asList("p1", "b", "B", "p2", "c", "C"), "EMAIL", "x@localhost", true);
		JSONObject export = queryTask(exportId);
		assertEquals("R2", export.getString("reportId"));
		assertEquals("TXT", export.getString("exportType"));
		assertTrue(export.getBoolean("everyParam"));
		assertEquals("[\"p2\",\"c\",\"C\"]", export.getJSONArray("reportParamSetting").getJSONArray(1).toString());

		// rmi gives the raw answer, which for an unknown id has an error key instead of task
		// fields.
		assertTrue(rmi(SERVICE, "queryTaskById", "no-such-task").has("error"));
	}

	@Test
	public void timeSchedules() throws Exception {
		String taskA = (String) call(SERVICE, "creatSelfDefineTask", "a", "A", "", "", "TASKS");
		String taskB = (String) call(SERVICE, "creatSelfDefineTask", "b", "B", "", "", "TASKS");
		// A new schedule starts DEACTIVE; "90", "8" and "30" come back as the numbers of the retry
		// interval, start hour and start minute.
		String id = (String) call(SERVICE, "creatTimeSchedule", "s", "计划", "d", taskA, false, "2", "90",
				"2026-12-20", "8", "30", "DAY", "0 30 8 * * ?", true, "admin", "", "", "SCHEDULES");
		JSONObject schedule = (JSONObject) call(SERVICE, "queryScheduleById", id);
		assertEquals("DEACTIVE", schedule.getString("status"));
		assertEquals(90, schedule.getInt("retryintervalminute"));
		assertEquals(8, schedule.getInt("starthour"));
		assertEquals(30, schedule.getInt("startminute"));

		// The update passes no start date and sets the flag before the user name to false, which
		// comes back as creatuserauth.
		call(SERVICE, "updateTimeSchedule", id, "s", "计划2", "d", taskA, false, "3", "120", null, "9", "15",
				"WEEK", "0 15 9 ? * MON", false, "admin", "user", "pwd");
		// getScheduleById gives a different shape from queryScheduleById, with timeType and cron
		// among its fields.
		schedule = (JSONObject) call(SERVICE, "getScheduleById", id);
		assertEquals("WEEK", schedule.getString("timeType"));
		assertEquals("0 15 9 ? * MON", schedule.getString("cron"));
		assertEquals(120, schedule.getInt("retryintervalminute"));
		assertEquals(3, schedule.getInt("retrycount"));
		assertFalse(schedule.getBoolean("creatuserauth"));
		assertEquals("计划2", host.getCatalogTreeModule().getCatalogElementById(id).getAlias());

		assertEquals(true, call(SERVICE, "addTaskToSchedule", id, taskB));
		// Adding a task that is already in the schedule still answers true, but the list below
		// holds it once.
		assertEquals(true, call(SERVICE, "addTaskToSchedule", id, taskB));
		assertEquals(false, call(SERVICE, "addTaskToSchedule", id, "no-such-task"));

		// A task log for taskB gives that task a last run info ending in its detail "done".
		ScheduleTaskModule.getInstance().getScheduleLogModule().addTaskExecuteLog(TaskFactory.load(taskB), id, "log1",
				new Date(), new Date(), "done");
		ScheduleTaskModule.getInstance().doCommit();
		JSONArray tasks = (JSONArray) call(SERVICE, "getAlltaskByScheduleId", id);
		assertEquals(2, tasks.length());
		// Tasks keep the order in which they were added, so taskA, given at creation, comes first.
		assertEquals(taskA, tasks.getJSONObject(0).getString("id"));
		assertTrue(tasks.getJSONObject(1).getJSONObject("runTimeInfo").getString("lastInfo").endsWith("done"));
		assertTrue(rmi(SERVICE, "getScheduleById", "no-such-schedule").has("error"));
	}

	@Test
	public void scriptsAndFolders() throws Exception {
		// The preview drops the trailing "\r"; the fill data and export previews are one-line
		// scripts that build a component and run it.
		assertEquals("x();", call("ScheduleSDK", "showSelfDefineTaskScript", "n", "a", "d", "x();\r", "admin"));
		assertEquals("new ETLComponentEx(connector, context).fillTableData();\n",
				call("ScheduleSDK", "showFillDataTaskScript", "n", "a", "d", "ds", "s", "T", "admin"));
		assertEquals("new ExportReportComponentEx(connector, context).doExportReport();\n",
				call("ScheduleSDK", "showExportReportTaskScript", "n", "a", "d", "R", "CSV", "{}", Arrays.asList(),
						"FILE", "/tmp/", false, "admin"));
		// validateDir answers the strings "true" and "false", not booleans.
		assertEquals("true", call("ScheduleSDK", "validateDir", System.getProperty("java.io.tmpdir")));
		assertEquals("false", call("ScheduleSDK", "validateDir", "/no/such/dir"));
	}
}
