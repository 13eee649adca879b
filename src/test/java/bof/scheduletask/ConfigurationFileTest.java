/*
 * Boots the host with no bof-config.xml in the web root. Instead it writes a remote configuration
 * into a temporary WEB-INF folder and points bioffice.properties in the working directory at that
 * folder. The test then checks that the module picked up those two URLs.
 */
package bof.scheduletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Without a configuration in the web root, the module reads bof-config.xml from the folder that
 * bioffice.properties names under the application's key.
 */
public class ConfigurationFileTest extends HostTestSupport {

	private static final File PROPERTIES = new File("bioffice.properties");

	/**
	 * Shares its name with the superclass's static method, so JUnit runs only this one, and the
	 * host boots with webConfig false.
	 */
	@BeforeClass
	public static void bootHost() throws Exception {
		File dir = Files.createTempDirectory("config").toFile();
		writeConfig(dir, "remote", "http://localhost:1/bioffice", "http://localhost:2/bioffice");
		// The properties file has to exist before boot, since the module reads it while starting;
		// ISO-8859-1 is the encoding java.util.Properties files use.
		Files.write(PROPERTIES.toPath(), ("bioffice.configFileDir=" + new File(dir, "WEB-INF").getAbsolutePath() + "\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		boot(false);
	}

	@AfterClass
	public static void removeProperties() {
		// Removed afterwards so that later hosts started from the same working directory don't
		// read this folder.
		PROPERTIES.delete();
	}

	@Test
	public void configurationComesFromTheNamedFolder() {
		ScheduleTaskConfiguration config = ScheduleTaskConfiguration.getInstance();
		assertFalse(config.isLocal());
		assertEquals("http://localhost:1/bioffice", config.getBiofficeUrl());
		assertEquals("http://localhost:2/bioffice", config.getRemoteUrl());
	}
}
