/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.managereport;

import bof.BOFException;
import bof.catalogtree.CatalogElement;
import bof.framework.HostServer;
import bof.sdk.ClientConnector;
import bof.sdk.service.simplereport.ReportDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens METRIC_REPORT and FREE_REPORT elements by name and exports them as EXCEL.
 */
public class ManageReportService {

	private final ClientConnector connector;
	private final Map<String, AbstractManageReport> reports = new HashMap<String, AbstractManageReport>();

	public ManageReportService(ClientConnector connector) {
		this.connector = connector;
	}

	public AbstractManageReport openReportByName(String name) {
		CatalogElement element = HostServer.getCurrent().getCatalogTreeModule().getCatalogElementByName(name,
				"METRIC_REPORT", "FREE_REPORT");
		ReportDefinition report = ReportDefinition.open(connector, element, "METRIC_REPORT", "FREE_REPORT");
		AbstractManageReport result = "FREE_REPORT".equals(element.getType()) ? new ComplexReport(report)
				: new MetricReport(report);
		reports.put(result.getClientId(), result);
		return result;
	}

	private AbstractManageReport get(String clientId) {
		AbstractManageReport report = reports.get(clientId);
		if (report == null)
			throw new BOFException("报表未打开：" + clientId);
		return report;
	}

	public void getData(String clientId) {
		get(clientId).report.execute();
	}

	public void refreshComplexReport(String clientId) {
		get(clientId).report.execute();
	}

	public void exportExcel(String clientId, OutputStream out) throws IOException {
		get(clientId).report.write("EXCEL", "\t", Integer.MAX_VALUE, out);
	}
}
