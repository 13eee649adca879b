/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.simplereport;

import bof.managereport.IParam;

import java.util.List;

/**
 * A report parameter: its default is JSON [["value","display"]], its standby values are optional.
 */
public class Parameter implements IParam {

	String id, name, defaultValue, value, displayValue;
	List<NameValuePair> standbyValues;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
