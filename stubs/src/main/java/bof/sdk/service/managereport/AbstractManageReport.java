/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.managereport;

import bof.managereport.IParam;
import bof.sdk.service.simplereport.ReportDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * An opened METRIC_REPORT or FREE_REPORT.
 */
public abstract class AbstractManageReport {

	final ReportDefinition report;
	private final String clientId;

	AbstractManageReport(ReportDefinition report) {
		this.report = report;
		this.clientId = report.register();
	}

	public String getClientId() {
		return clientId;
	}

	public void setParamValue(String paramId, String value, String displayValue) {
		report.setParamValue(paramId, value, displayValue);
	}

	public List<IParam> getParams() {
		return new ArrayList<IParam>(report.getParameters());
	}
}
