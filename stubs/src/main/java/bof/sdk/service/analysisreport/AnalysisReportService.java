/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.analysisreport;

import bof.framework.HostServer;
import bof.sdk.ClientConnector;
import bof.sdk.service.simplereport.ReportDefinition;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens OLAP_REPORT elements under a client id and exports them.
 */
public class AnalysisReportService {

	private final ClientConnector connector;

	public AnalysisReportService(ClientConnector connector) {
		this.connector = connector;
	}

	public String openAnalysisReport(String reportId) {
		return ReportDefinition.open(connector, HostServer.getCurrent().getCatalogTreeModule().getCatalogElementById(reportId),
				"OLAP_REPORT").register();
	}

	public void setParamValue(String clientId, String paramId, String value, String displayValue) {
		ReportDefinition.get(clientId).setParamValue(paramId, value, displayValue);
	}

	public void setParameterValueAsDefault(String clientId, String paramId) {
		ReportDefinition.get(clientId).setParamValueAsDefault(paramId);
	}

	public void doExport(String clientId, String exportType, String delimiter, OutputStream out) throws IOException {
		ReportDefinition report = ReportDefinition.get(clientId);
		report.execute();
		report.write(exportType, delimiter, Integer.MAX_VALUE, out);
	}
}
