/*
 * Round-trips a self-defined task and a time schedule through CatalogTreeModule's export and
 * import over the rmi servlet, and checks that static export-report folders survive the move. Raw
 * JDBC helpers delete rows, so the import sees a server that never had them, and count rows
 * afterwards. The first test imports twice to show that the second import updates the existing
 * node and row instead of moving or duplicating them. The second test checks how a static export
 * folder is rebuilt or replaced under the importing user.
 */
package bof.scheduletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.catalogtree.CatalogElement;
import bof.util.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Tasks and schedules exported into one XML document through the catalog tree and imported back
 * under a folder.
 */
public class ExportImportTest extends HostTestSupport {

	/**
	 * All ids go as one JSON array argument; the answer is the exported XML document as a string.
	 */
	private static String export(String... ids) throws Exception {
		return (String) call("CatalogTreeModule", "exportElements", new JSONArray(Arrays.asList(ids)));
	}

	/**
	 * Binds params as 1-based JDBC parameters in the order given and returns the update count.
	 * Each call opens its own connection and closes it with the statement.
	 */
	private static int sql(String sql, Object... params) throws Exception {
		try (Connection conn = host.getConnectionInfo().open(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/**
	 * Reads the first column of the first row, which suits single-value queries such as count(*).
	 * On an empty result, rs.next() is false and getInt throws.
	 */
	private static int count(String sql, Object... params) throws Exception {
		try (Connection conn = host.getConnectionInfo().open(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static CatalogElement node(String id) {
		return host.getCatalogTreeModule().getCatalogElementById(id);
	}

	private static String folder(String parentId, String name) {
		// The alias is always the name plus " alias"; the static path assertions rely on this,
		// e.g. folder "reports" gets alias "reports alias".
		return host.getCatalogTreeModule().createFolder(parentId, name, name + " alias", "", null, false).getId();
	}

	/**
	 * Returns the first direct child element with the tag and, when id is non-null, a matching id
	 * attribute. Text nodes are skipped, and if no child matches the test fails.
	 */
	private static Element child(Element parent, String tag, String id) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)
					&& (id == null || id.equals(((Element) n).getAttribute("id"))))
				return (Element) n;
		}
		throw new AssertionError("no " + tag + " " + id);
	}

	@Test
	public void exportThenImportIntoFreshFolderAndAgain() throws Exception {
		String taskId = (String) call("ScheduleTaskStorageService", "creatSelfDefineTask", "nightly", "Nightly",
				"runs nightly", "var a = 1;", "TASKS");
		String scheduleId = (String) call("ScheduleTaskStorageService", "creatTimeSchedule", "weekly", "Weekly",
				"once a week", taskId, false, "3", "120", "", "0", "0", "WEEK", "0 0 0 1 1 ? 2090", true, "admin",
				"admin", "admin", "SCHEDULES");
		assertTrue((Boolean) call("ScheduleSDK", "active", scheduleId));
		// Writes a permission XML and a custom image straight into the task's tree row, so the
		// export can be checked to carry both.
		sql("update t_restree set c_perm = ?, c_customimage = ? where c_resid = ?", "<perm user=\"ADMIN\"/>", "clock.png",
				taskId);
		// Taken before export so the re-imported definition can be compared with it as JSON text.
		String taskDefine = ((JSONObject) call("ScheduleTaskStorageService", "queryTaskById", taskId)).toString();

		String xml = export(taskId, scheduleId);
		Element root = XmlUtility.parse(xml).getDocumentElement();
		assertEquals("resources", root.getTagName());
		Element task = child(root, "TASK", taskId);
		assertEquals("Nightly", task.getAttribute("alias"));
		assertEquals("clock.png", task.getAttribute("customImage"));
		assertEquals("runs nightly", task.getAttribute("desc"));
		assertEquals("<perm user=\"ADMIN\"/>", child(task, "permission", null).getTextContent());
		assertEquals("SELFDEFINE", child(task, "define", null).getAttribute("type"));
		// At least one value goes into the XML as a CDATA section.
		assertTrue(xml.contains("<![CDATA["));
		Element schedule = child(root, "SCHEDULE", scheduleId);
		assertEquals(taskId, schedule.getAttribute("taskids"));
		assertEquals("3", schedule.getAttribute("retrycount"));
		assertEquals("ACTIVE", schedule.getAttribute("status"));
		assertEquals("admin", schedule.getAttribute("username"));
		assertEquals("TIME", child(schedule, "define", null).getAttribute("type"));
		// The export above was taken while the schedule was active, so the XML carries status
		// ACTIVE.
		call("ScheduleSDK", "deactive", scheduleId);

		// The rows go as on a server that never had them; an element whose row is gone fails the export.
		sql("delete from t_task where c_taskid = ?", taskId);
		sql("delete from t_schedule where c_scheduleid = ?", scheduleId);
		// Uses rmi instead of call, because call turns an error answer into a test failure.
		assertEquals("Task '" + taskId + "' not exist.", rmi("CatalogTreeModule", "exportElements",
				new JSONArray(Arrays.asList(taskId))).getString("error"));
		sql("delete from t_restree where c_resid in (?, ?)", taskId, scheduleId);

		String fresh = folder(null, "fresh");
		// The answer is the number of resources imported: one task and one schedule.
		assertEquals(2, call("CatalogTreeModule", "importResources", fresh, xml));
		assertEquals(fresh, node(taskId).getParentId());
		assertEquals("TASK", node(taskId).getType());
		assertEquals("clock.png", node(taskId).getCustomImage());
		assertEquals(fresh, node(scheduleId).getParentId());
		JSONObject imported = (JSONObject) call("ScheduleTaskStorageService", "queryScheduleById", scheduleId);
		// The XML says ACTIVE, yet the import brings the schedule back deactivated.
		assertEquals("DEACTIVE", imported.getString("status"));
		assertEquals(3, imported.getInt("retrycount"));
		assertEquals("0 0 0 1 1 ? 2090", imported.getString("cron"));
		assertEquals(taskDefine, ((JSONObject) call("ScheduleTaskStorageService", "queryTaskById", taskId)).toString());

		// A second import updates in place: same node, same row, new alias and desc.
		String other = folder(null, "other");
		String changed = xml.replace("alias=\"Nightly\"", "alias=\"Nightly 2\"").replace("runs nightly", "runs later")
				.replace("clock.png", "bell.png");
		assertEquals(2, call("CatalogTreeModule", "importResources", other, changed));
		// The node stays under fresh, even though this import targeted other.
		assertEquals(fresh, node(taskId).getParentId());
		assertEquals("Nightly 2", node(taskId).getAlias());
		assertEquals("runs later", node(taskId).getDesc());
		assertEquals("bell.png", node(taskId).getCustomImage());
		assertEquals(1, count("select count(*) from t_task where c_taskid = ?", taskId));
		assertEquals(1, count("select count(*) from t_restree where c_resid = ?", taskId));
		// Nothing was placed under other by the second import.
		assertEquals(0, count("select count(*) from t_restree where c_pid = ?", other));
		assertEquals("Nightly 2", ((JSONObject) call("ScheduleTaskStorageService", "queryTaskById", taskId)).getString("alias"));
	}

	/**
	 * Creates a STATIC export-report task for report-1, passing exportSetting exactly as given,
	 * either as JSON or as a bare folder id.
	 */
	private static String staticTask(String name, String exportSetting) throws Exception {
		return (String) call("ScheduleTaskStorageService", "createExportReportTask", name, name, "", "report-1", "STATIC",
				exportSetting, new JSONArray(), "NONE", "", false, "TASKS");
	}

	/**
	 * Reads pathId from the task's exportSetting JSON; after import, even a task created with a
	 * plain id has this form.
	 */
	private static String pathIdOf(String taskId) throws Exception {
		JSONObject task = (JSONObject) call("ScheduleTaskStorageService", "queryTaskById", taskId);
		return new JSONObject(task.getString("exportSetting")).getString("pathId");
	}

	@Test
	public void staticExportFolderComesBackUnderTheImportingUser() throws Exception {
		String reports = folder("SELF_ADMIN", "reports");
		String year = folder(reports, "2024");
		// Bob's own folder lies outside the importing admin's tree, so the exported task points
		// into another user's area.
		host.getCatalogTreeModule().insert("SELF_BOB", "bob", "Bob", null, "SELF_FOLDER", null, 0, null, null);
		String underPath = staticTask("under path", new JSONObject().put("pathId", year).toString());
		String ownFolder = staticTask("own folder", "SELF_BOB"); // a plain id, as older versions kept it
		String goneFolder = staticTask("gone folder", "{\"pathId\": \"no-such-folder\"}");

		String xml = export(underPath, ownFolder, goneFolder);
		Element define = child(child(XmlUtility.parse(xml).getDocumentElement(), "TASK", underPath), "define", null);
		assertEquals("EXPORTREPORT", define.getAttribute("type"));
		// The name path and the alias path of the folder chain from the admin's own folder down to
		// year, each ending in a slash.
		assertEquals("admin/reports/2024/", define.getAttribute("staticDirName"));
		assertEquals("管理员/reports alias/2024 alias/", define.getAttribute("staticDirAlias"));

		for (String id : new String[] { underPath, ownFolder, goneFolder })
			sql("delete from t_task where c_taskid = ?", id);
		// reports and year go as well, so the import has to build them again from the exported
		// paths.
		sql("delete from t_restree where c_resid in (?, ?, ?, ?, ?)", underPath, ownFolder, goneFolder, reports, year);
		assertEquals(3, call("CatalogTreeModule", "importResources", "TASKS", xml));

		// The missing folders along the path are made again, the last one under its exported id.
		assertEquals(year, pathIdOf(underPath));
		CatalogElement made = node(year);
		assertEquals("2024", made.getName());
		assertEquals("2024 alias", made.getAlias());
		assertEquals("FOLDER", made.getType());
		CatalogElement parent = node(made.getParentId());
		// reports is recreated under a new id with its exported alias, while year keeps its
		// exported id.
		assertFalse(reports.equals(parent.getId()));
		assertEquals("reports alias", parent.getAlias());
		assertEquals("SELF_ADMIN", parent.getParentId());
		// A user's own folder, or none at all, becomes the importing user's own folder.
		assertEquals("SELF_ADMIN", pathIdOf(ownFolder));
		assertEquals("SELF_ADMIN", pathIdOf(goneFolder));
	}
}
