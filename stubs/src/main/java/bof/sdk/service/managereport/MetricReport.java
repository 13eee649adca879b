/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.managereport;

import bof.sdk.service.simplereport.ReportDefinition;

public class MetricReport extends AbstractManageReport {

	MetricReport(ReportDefinition report) {
		super(report);
	}
}
