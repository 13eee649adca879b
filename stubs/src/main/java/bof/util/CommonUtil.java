/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.util;

import javax.servlet.ServletContext;

public class CommonUtil {

	private static CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	/**
	 * Keys in bioffice.properties are prefixed with the web application's name, so that several
	 * applications can share one file: context path /bioffice and name configFileDir give
	 * "bioffice.configFileDir".
	 */
	public String getConfigKeyName(ServletContext context, String name) {
		String app = context.getContextPath().replaceFirst("^/", "");
		return StringUtil.isNullOrEmpty(app) ? name : app + "." + name;
	}
}
