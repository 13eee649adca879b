/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.systemconfig;

import bof.framework.HostServer;
import bof.sdk.ClientConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The server's system settings, read from the host's properties file.
 */
public class SystemConfigService {

	private static final String[] KEYS = { "EMAIL_SMTP_SERVER", "EMAIL_USER_NAME", "EMAIL_USER_PASSWORD" };

	private final ClientConnector connector;

	public SystemConfigService(ClientConnector connector) {
		this.connector = connector;
	}

	public List<SystemConfig> getSystemConfigs() {
		connector.getUser();
		Properties properties = HostServer.getCurrent().getProperties();
		List<SystemConfig> result = new ArrayList<SystemConfig>();
		for (String key : KEYS) {
			if (properties.getProperty(key) != null)
				result.add(new SystemConfig(key, properties.getProperty(key)));
		}
		return result;
	}
}
