/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.managereport;

import bof.catalogtree.CatalogElement;
import bof.framework.HostServer;
import bof.sdk.ClientConnector;
import bof.sdk.service.simplereport.ReportDefinition;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens METRIC_REPORT and FREE_REPORT elements by name and exports them as EXCEL.
 */
public class ManageReportService {

	private final ClientConnector connector;

	public ManageReportService(ClientConnector connector) {
		this.connector = connector;
	}

	public AbstractManageReport openReportByName(String name) {
		CatalogElement element = HostServer.getCurrent().getCatalogTreeModule().getCatalogElementByName(name,
				"METRIC_REPORT", "FREE_REPORT");
		ReportDefinition report = ReportDefinition.open(connector, element, "METRIC_REPORT", "FREE_REPORT");
		return "FREE_REPORT".equals(element.getType()) ? new ComplexReport(report) : new MetricReport(report);
	}

	public void getData(String clientId) {
		ReportDefinition.get(clientId).execute();
	}

	public void refreshComplexReport(String clientId) {
		ReportDefinition.get(clientId).execute();
	}

	public void exportExcel(String clientId, OutputStream out) throws IOException {
		ReportDefinition.get(clientId).write("EXCEL", "\t", Integer.MAX_VALUE, out);
	}
}
