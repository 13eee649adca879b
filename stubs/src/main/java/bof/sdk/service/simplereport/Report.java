/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.simplereport;

import bof.catalogtree.CatalogTreeModule;
import bof.framework.HostServer;
import bof.sdk.ClientConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A SIMPLE_REPORT opened through a connection.
 */
public class Report {

	private final ClientConnector connector;
	private ReportDefinition report;

	public Report(ClientConnector connector) {
		this.connector = connector;
	}

	private static CatalogTreeModule tree() {
		return HostServer.getCurrent().getCatalogTreeModule();
	}

	public void open(String reportId) {
		report = ReportDefinition.open(connector, tree().getCatalogElementById(reportId), "SIMPLE_REPORT");
	}

	public List<Parameter> getParameters() {
		return report.parameters;
	}

	/**
	 * Null when the parameter has no standby values.
	 */
	public List<NameValuePair> getParamStandbyValue(String paramId) {
		return report.getParameter(paramId).standbyValues;
	}

	/**
	 * The display value is the standby value's name, or the value itself.
	 */
	public void setParamValue(String paramId, String value) {
		String display = value;
		List<NameValuePair> standby = getParamStandbyValue(paramId);
		for (int i = 0; standby != null && i < standby.size(); i++) {
			if (standby.get(i).getValue().equals(value))
				display = standby.get(i).getName();
		}
		report.setParamValue(paramId, value, display);
	}

	public void setParamValue(String paramId, String value, String displayValue) {
		report.setParamValue(paramId, value, displayValue);
	}

	/**
	 * Runs the query; gives the number of rows.
	 */
	public int execute(int rowsPerPage) {
		return report.execute();
	}

	/**
	 * Keeps the current parameter values in the stored report.
	 */
	public void updateQuery() {
		tree().updateContent(report.element.getId(), report.toContent(false));
	}

	/**
	 * Copies the report into a folder; gives the copy's id.
	 */
	public String cloneQuery(String newId, String folderId, String name, String alias, String desc) {
		String id = newId == null || newId.isEmpty() ? bof.util.UUIDGenerator.generate() : newId;
		tree().insert(id, name, alias, desc, "SIMPLE_REPORT", folderId, 0, null, report.toContent(false));
		return id;
	}

	/**
	 * Stores the executed rows in the given copy.
	 */
	public void dump(String reportId) {
		tree().updateContent(reportId, report.toContent(true));
	}

	public void doExport(String exportType, String delimiter, String maxRows, OutputStream out) throws IOException {
		report.write(exportType, delimiter, Integer.parseInt(maxRows), out);
	}
}
