/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	private Properties properties = new Properties();

	public PropertiesUtil(String fileName) {
		try (InputStream in = new FileInputStream(fileName)) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalArgumentException("无法读取属性文件 " + fileName, e);
		}
	}

	public String getValue(String key) {
		return properties.getProperty(key);
	}
}
