/*
 * Builds a sales table and one report per report type over a query with two parameters, starts an
 * SMTP server, then runs export tasks and checks the files, mails and catalog copies that they
 * produce. Most runs go through testRun, which calls the SDK's test run and gives back [success,
 * time, message]. Each run writes into a folder under the component's BASEDIR whose name starts
 * with 任务_ and the task name, which exported() finds again. Exported file names join the report
 * alias with the display value of each parameter, so the expected names show which values were
 * used. cleanUp stops the mail server and empties BASEDIR once all the tests have run.
 */
package bof.scheduletask.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.catalogtree.CatalogElement;
import bof.scheduletask.HostTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Report export tasks: each report type to a file, parameter enumeration, STATIC export, mail and
 * folder delivery, run by a schedule and by test runs through the rmi servlet.
 */
public class ExportReportTest extends HostTestSupport {

	/**
	 * CSV setting with ";" as the delimiter and no folder id.
	 */
	private static final String CSV = "{\"pathId\":\"\",\"delimiter\":\";\"}";
	/**
	 * Each report's catalog id is its type, and its alias is "alias_" plus the type.
	 */
	private static final String[] TYPES = { "SIMPLE_REPORT", "METRIC_REPORT", "FREE_REPORT", "OLAP_REPORT" };
	/**
	 * One SMTP server for the whole class; tests that count mail purge it first, since received
	 * messages pile up across tests.
	 */
	private static GreenMail mail;

	@BeforeClass
	public static void reports() throws Exception {
		try (Connection conn = host.getConnectionInfo().open()) {
			conn.createStatement().execute("create table sales(region varchar(20), amount int)");
			// Four rows, north 1 and 3 and south 2 and 5, so that each value of the two parameters
			// selects a different set.
			conn.createStatement().execute("insert into sales values('north', 1), ('south', 2), ('north', 3), ('south', 5)");
		}
		// The query's two placeholders are filled in the order of the params array: region first,
		// then the minimum amount.
		JSONObject content = new JSONObject().put("sql", "select region, amount from sales where region = ? and amount >= ? order by amount");
		// Default north/北, with north and south as the values to enumerate; the minimum has 0, 2
		// and 4, so enumerating both gives 2 × 3 = 6 exports.
		content.append("params", param("region", "区域", "north", "北").put("standby", new JSONArray("[[\"north\",\"北\"],[\"south\",\"南\"]]")));
		content.append("params", param("min", "下限", "0", "零").put("standby", new JSONArray("[[\"0\",\"零\"],[\"2\",\"二\"],[\"4\",\"四\"]]")));
		for (String type : TYPES)
			host.getCatalogTreeModule().insert(type, "name_" + type, "alias_" + type, "", type, null, 0, null, content.toString());
		// STATIC export keeps its values in the report, so it has a report of its own.
		host.getCatalogTreeModule().insert("STATIC", "static", "static", "", "SIMPLE_REPORT", null, 0, null, content.toString());
		mail = new GreenMail(ServerSetup.SMTP);
		mail.setUser("bioffice@localhost", "secret");
		// Started before any test sends mail; stopped in cleanUp.
		mail.start();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		mail.stop();
		// Removes every run folder that the exports left under BASEDIR.
		for (File dir : new File(ExportReportComponent.BASEDIR).listFiles())
			delete(dir);
	}

	/**
	 * The default is a JSON string of one [value, display] pair, e.g. param("region", "区域",
	 * "north", "北") gives [["north","北"]].
	 */
	private static JSONObject param(String id, String name, String value, String display) {
		return new JSONObject().put("id", id).put("name", name)
				.put("defaultValue", new JSONArray().put(new JSONArray().put(value).put(display)).toString());
	}

	/**
	 * Children go first because File.delete does not remove a directory that still has entries.
	 */
	private static void delete(File file) {
		if (file.isDirectory())
			for (File child : file.listFiles())
				delete(child);
		file.delete();
	}

	/**
	 * A test run of an export task through the rmi servlet: [success, time, message].
	 */
	private static JSONArray testRun(String name, String reportId, String exportType, String exportSetting,
			String[] params, String sendType, String sendSetting, boolean everyParam) throws Exception {
		// The params are flat triples of parameter id, value and display value.
		return (JSONArray) call("ScheduleSDK", "testExportReportTask", name, name, "", reportId, exportType, exportSetting,
				params, sendType, sendSetting, everyParam, "admin");
	}

	/**
	 * The files the task of this name exported into its folder under ./freequery_report.
	 */
	private static File[] exported(String taskName) {
		List<File> files = new ArrayList<File>();
		for (File dir : new File(ExportReportComponent.BASEDIR).listFiles()) {
			// The "_" after the name keeps a task from matching another whose name starts with it.
			if (dir.isDirectory() && dir.getName().startsWith("任务_" + taskName + "_"))
				files.addAll(List.of(dir.listFiles()));
		}
		return files.toArray(new File[0]);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void scheduleExportsReportToFolder() throws Exception {
		File target = Files.createTempDirectory("sent").toFile();
		// region is fixed to south/南 and "$默认值$" keeps min at its default 0/零, so the file is
		// named …_南_零.csv and holds the south rows of 2 and 5.
		String taskId = (String) call("ScheduleTaskStorageService", "createExportReportTask", "daily", "daily", "",
				"SIMPLE_REPORT", "CSV", CSV, new String[] { "region", "south", "南", "min", "$默认值$", "$默认值$" }, "FILE",
				target.getPath() + "/", false, "SELF_ADMIN");
		// The cron fires every two seconds, so the first run comes soon after activation.
		String scheduleId = (String) call("ScheduleTaskStorageService", "creatTimeSchedule", "export", "export", "",
				taskId, true, "0", "0", null, "0", "0", "WEEK", "0/2 * * * * ?", true, "admin", "", "", "SELF_ADMIN");
		call("ScheduleSDK", "active", scheduleId);
		File sent = new File(target, "alias_SIMPLE_REPORT_南_零.csv");
		try {
			assertTrue(waitFor(20, () -> sent.length() > 0));
		} finally {
			// Deactivated even on failure so that the schedule stops firing during the later
			// tests.
			call("ScheduleSDK", "deactive", scheduleId);
		}
		// The header carries upper-case column names, and each line ends with "\n".
		assertEquals("REGION;AMOUNT\nsouth;2\nsouth;5\n", read(sent));
		delete(target);
	}

	@Test
	public void testRunExportsEachReportType() throws Exception {
		// The three EXCEL exports come out as .xls files with tab-separated text, while only the
		// TXT export of the OLAP report uses the "|" delimiter from the setting.
		String[] exportTypes = { "EXCEL", "EXCEL", "EXCEL", "TXT" };
		String[] expected = { "alias_SIMPLE_REPORT_南_二.xls", "alias_METRIC_REPORT_南_二.xls",
				"alias_FREE_REPORT_南_二.xls", "alias_OLAP_REPORT_南_二.txt" };
		for (int i = 0; i < TYPES.length; i++) {
			JSONArray result = testRun("each" + i, TYPES[i], exportTypes[i], "{\"pathId\":\"\",\"delimiter\":\"|\"}",
					new String[] { "region", "south", "南", "min", "2", "二" }, "", "", false);
			assertEquals(result.toString(), "true", result.getString(0));
			File[] files = exported("each" + i);
			assertEquals(1, files.length);
			assertEquals(expected[i], files[0].getName());
			String sep = i == 3 ? "|" : "\t";
			assertEquals("REGION" + sep + "AMOUNT\nsouth" + sep + "2\nsouth" + sep + "5\n", read(files[0]));
		}
		// "$默认值$" keeps the report's default and names the file by its default display value.
		testRun("kept", "SIMPLE_REPORT", "CSV", CSV, new String[] { "region", "$默认值$", "$默认值$", "min", "2", "二" }, "", "", false);
		File[] files = exported("kept");
		assertEquals("alias_SIMPLE_REPORT_北_二.csv", files[0].getName());
		assertEquals("REGION;AMOUNT\nnorth;3\n", read(files[0]));
		// A setting without a display value names the file by the value.
		testRun("nameless", "SIMPLE_REPORT", "CSV", CSV, new String[] { "region", "south", null, "min", "2", "二" }, "", "", false);
		assertEquals("alias_SIMPLE_REPORT_south_二.csv", exported("nameless")[0].getName());
	}

	@Test
	public void everyParamExportsEachCombinationAndMailsThemAll() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		// "$枚举值$" runs every value of both parameters: 6 files, all sent in one mail to the single
		// address.
		JSONArray result = testRun("every", "SIMPLE_REPORT", "CSV", CSV, new String[] { "region", "$枚举值$", "", "min", "$枚举值$", "" },
				"EMAIL", "{\"doZip\":false,\"mailList\":\"boss@localhost\"}", true);
		assertEquals(result.toString(), "报表发送成功,已发送邮件", result.getString(2));
		assertEquals(6, exported("every").length);
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		Multipart parts = (Multipart) mail.getReceivedMessages()[0].getContent();
		// One body part for the text plus one attachment per file.
		assertEquals(1 + 6, parts.getCount());

		// A value fixed in the settings narrows its parameter to that value.
		testRun("fixed", "SIMPLE_REPORT", "CSV", CSV, new String[] { "min", "4", "四" }, "", "", true);
		List<String> names = new ArrayList<String>();
		for (File file : exported("fixed"))
			names.add(file.getName());
		names.sort(null);
		assertEquals(List.of("alias_SIMPLE_REPORT_北_四.csv", "alias_SIMPLE_REPORT_南_四.csv"), names);

		// "$默认值$" in the settings keeps the report's default for that parameter.
		testRun("defaulted", "SIMPLE_REPORT", "CSV", CSV, new String[] { "min", "$默认值$", "$默认值$" }, "", "", true);
		assertEquals(2, exported("defaulted").length);
		// Looked up by name because listFiles gives no fixed order; with min at 0 the north rows
		// are 1 and 3.
		File north = new File(exported("defaulted")[0].getParentFile(), "alias_SIMPLE_REPORT_北_零.csv");
		assertEquals("REGION;AMOUNT\nnorth;1\nnorth;3\n", read(north));
	}

	@Test
	public void staticExportCopiesReportWithRowsIntoNewFolder() throws Exception {
		File target = Files.createTempDirectory("static").toFile();
		// STATIC writes nothing to the send folder; pathId names the catalog folder under which a
		// new 任务_static_ folder receives a copy of the report.
		JSONArray result = testRun("static", "STATIC", "STATIC", "{\"pathId\":\"SELF_ADMIN\",\"delimiter\":\",\"}",
				new String[] { "region", "south", "南", "min", "0", "零" }, "FILE", target.getPath() + "/", false);
		assertEquals(result.toString(), "报表导出成功", result.getString(2));
		assertEquals(0, target.list().length);
		CatalogElement folder = null;
		// Keeps the last matching child if more than one matches.
		for (CatalogElement child : host.getCatalogTreeModule().getAllChildren("SELF_ADMIN")) {
			if (child.getName().startsWith("任务_static_"))
				folder = child;
		}
		List<CatalogElement> copies = host.getCatalogTreeModule().getAllChildren(folder.getId());
		assertEquals(1, copies.size());
		// The copy's alias joins the report alias "static" with the display values 南 and 零.
		assertEquals("static_南_零", copies.get(0).getAlias());
		JSONObject copy = new JSONObject(copies.get(0).getContent());
		// The copy's content holds the query result as rows of [region, amount].
		assertEquals("[[\"south\",2],[\"south\",5]]", copy.getJSONArray("rows").toString());
		delete(target);
	}

	@Test
	public void mailsZippedFileWithMacros() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		// Each of the two ";"-separated addresses gets its own message; %TASKNAME in the title and
		// text becomes the task name, and doZip zips the .xls attachment.
		JSONArray result = testRun("mailed", "METRIC_REPORT", "EXCEL", CSV, new String[0], "EMAIL",
				"{\"doZip\":true,\"mailList\":\"a@localhost;b@localhost\",\"title\":\"%TASKNAME报表\",\"text\":\"见附件 %TASKNAME\"}",
				false);
		assertEquals(result.toString(), "true", result.getString(0));
		assertTrue(mail.waitForIncomingEmail(10000, 2));
		MimeMessage[] messages = mail.getReceivedMessages();
		assertEquals(2, messages.length);
		assertEquals("mailed报表", messages[0].getSubject());
		Multipart parts = (Multipart) messages[0].getContent();
		assertEquals("见附件 mailed", parts.getBodyPart(0).getContent());
		assertTrue(parts.getBodyPart(1).getFileName(), parts.getBodyPart(1).getFileName().endsWith(".xls.zip"));
	}

	@Test
	public void scriptSendsToFileNamedInSettingAndGivesItsPath() throws Exception {
		File target = Files.createTempDirectory("named").toFile();
		// The script sets the context keys that ExportReportComponentEx reads, calls put by its
		// explicit two-Object signature for the list, and returns the outputFilePath that the
		// component leaves in the context as the run's message.
		String script = "context.put('reportId', 'OLAP_REPORT'); context.put('everyParam', false);\n"
				+ "context['put(java.lang.Object,java.lang.Object)']('reportParamSetting', new java.util.ArrayList());\n"
				+ "context.put('exportType', 'CSV'); context.put('exportSetting', ';'); context.put('sendType', 'FILE');\n"
				+ "context.put('sendSetting', '{\"filename\":\"out.csv\",\"path\":\"" + target.getPath() + "/\"}');\n"
				+ "new ExportReportComponentEx(connector, context).doExportReport();\n"
				+ "context.put('message', context.get('outputFilePath'));";
		JSONArray result = (JSONArray) call("ScheduleSDK", "testSelfDefineTask", "named", "named", "", script, "admin");
		File sent = new File(target, "out.csv");
		assertEquals(result.toString(), sent.getPath(), result.getString(2));
		// Without parameter settings the OLAP report keeps its defaults north and 0, giving rows 1
		// and 3.
		assertEquals("REGION;AMOUNT\nnorth;1\nnorth;3\n", read(sent));

		// A folder sent again under the same name replaces the one sent before.
		String setting = "{\"filename\":\"all\",\"path\":\"" + target.getPath() + "/\"}";
		// The second run must leave six files, not twelve, since the folder replaces the earlier
		// one.
		for (int i = 0; i < 2; i++)
			assertEquals("报表发送成功,已发送至路径" + setting,
					testRun("again", "SIMPLE_REPORT", "CSV", CSV, new String[0], "FILE", setting, true).getString(2));
		assertEquals(6, new File(target, "all").list().length);
		delete(target);
	}

	@Test
	public void scriptExportsAndSendsFolder() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		File target = Files.createTempDirectory("script").toFile();
		// setReportParam(true, empty list) enumerates both parameters into six files in one
		// folder; getFile gives that folder, which is copied into the target folder and mailed
		// zipped.
		String script = "var export = new ExportReportComponent(connector, 'SIMPLE_REPORT', 'script');\n"
				+ "export.setReportParam(true, new java.util.ArrayList());\n"
				+ "export.exportReport('CSV', ';');\n"
				+ "new SendFileComponent(connector, 'FILE', '" + target.getPath() + "/', 'script').sendFile(export.getFile());\n"
				+ "new SendFileComponent(connector, 'EMAIL', '{\"doZip\":true,\"mailList\":\"c@localhost\"}', 'script')"
				+ ".sendFile(export.getFile());";
		JSONArray result = (JSONArray) call("ScheduleSDK", "testSelfDefineTask", "script", "script", "", script, "admin");
		assertEquals(result.toString(), "true", result.getString(0));
		// The folder arrives as the one entry in the target folder.
		File[] sent = target.listFiles()[0].listFiles();
		assertEquals(6, sent.length);
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		Multipart parts = (Multipart) mail.getReceivedMessages()[0].getContent();
		// The attachment's name is sent as GBK bytes.
		String name = MimeUtility.decodeText(parts.getBodyPart(1).getFileName());
		assertEquals(exported("script")[0].getParentFile().getName() + ".zip",
				new String(name.getBytes(StandardCharsets.ISO_8859_1), "GBK"));
		delete(target);
	}

	@Test
	public void refusals() throws Exception {
		String[] none = new String[0];
		// An unknown report id is refused by name.
		assertEquals("报表不存在或没有引用权限：nothing",
				message(testRun("missing", "nothing", "CSV", CSV, none, "", "", false)));
		// Enumerating parameters is refused for the OLAP report.
		assertEquals("参数枚举导出只支持灵活分析报表",
				message(testRun("olapEvery", "OLAP_REPORT", "CSV", CSV, none, "", "", true)));
		// STATIC export into a folder id that does not exist is refused as lacking edit
		// permission.
		assertEquals("您对静态报表的导出目录没有“编辑”权限！",
				message(testRun("noFolder", "SIMPLE_REPORT", "STATIC", "{\"pathId\":\"nowhere\",\"delimiter\":\",\"}", none, "", "", false)));
		Properties properties = host.getProperties();
		// Without the SMTP server property the mail settings cannot be read; the finally block
		// restores it so that the later mail tests still send.
		String server = (String) properties.remove("EMAIL_SMTP_SERVER");
		try {
			assertEquals("无法取得邮件设置信息，请检查",
					message(testRun("noMail", "SIMPLE_REPORT", "CSV", CSV, none, "EMAIL", "x@localhost", false)));
		} finally {
			properties.setProperty("EMAIL_SMTP_SERVER", server);
		}
	}

	/**
	 * The message of a failed run, without the script error's wrapping.
	 */
	private static String message(JSONArray result) {
		assertEquals(result.toString(), "false", result.getString(0));
		String msg = result.getString(2);
		// Keeps the text after the three characters of "错误：" up to the first line break.
		return msg.substring(msg.indexOf("错误：") + 3, msg.indexOf("\n"));
	}
}
