/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.simplereport;

public class NameValuePair {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
