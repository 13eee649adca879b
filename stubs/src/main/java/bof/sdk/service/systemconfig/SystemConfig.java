/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.systemconfig;

public class SystemConfig {

	private final String key;
	private final String value;

	public SystemConfig(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
