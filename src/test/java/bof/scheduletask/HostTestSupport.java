package bof.scheduletask;

import bof.framework.HostServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;

/**
 * Boots the host in-process the way its main does (H2 in memory, Jetty on a free port), once a
 * test class; each test class runs in a JVM of its own, since the module's singletons allow one
 * host a JVM.
 */
public abstract class HostTestSupport {

	protected static HostServer host;
	protected static String url;
	protected static File webRoot;

	@BeforeClass
	public static void bootHost() throws Exception {
		boot(true);
	}

	/**
	 * Without a web-root configuration the module reads the file that bioffice.properties names.
	 */
	protected static void boot(boolean webConfig) throws Exception {
		if (host != null)
			return;
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://localhost:" + port + "/bioffice";
		webRoot = Files.createTempDirectory("webroot").toFile();
		if (webConfig)
			writeConfig(webRoot, "local", url, url);
		CookieHandler.setDefault(new CookieManager());
		Properties properties = new Properties();
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("contextPath", "/bioffice");
		properties.setProperty("webRoot", webRoot.getPath());
		properties.setProperty("db.url", "jdbc:h2:mem:host" + port + ";DB_CLOSE_DELAY=-1");
		properties.setProperty("admin.password", "admin");
		properties.setProperty("EMAIL_SMTP_SERVER", "localhost");
		properties.setProperty("EMAIL_USER_NAME", "bioffice@localhost");
		properties.setProperty("EMAIL_USER_PASSWORD", "secret");
		host = HostServer.start(properties);
	}

	protected static void writeConfig(File root, String runAt, String biofficeUrl, String remoteUrl) throws IOException {
		File config = new File(root, "WEB-INF/bof-config.xml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("<bof-config><scheduletask><runAt>" + runAt + "</runAt><biofficeUrl>" + biofficeUrl
				+ "</biofficeUrl><remoteUrl>" + remoteUrl + "</remoteUrl></scheduletask></bof-config>")
				.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Calls the web layer's rmi servlet as admin and gives its answer.
	 */
	protected static JSONObject rmi(String className, String methodName, Object... params) throws IOException {
		return rmiAs("admin", "admin", className, methodName, params);
	}

	protected static JSONObject rmiAs(String user, String password, String className, String methodName, Object... params)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "/rmi").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		String body = "className=" + className + "&methodName=" + methodName + "&params="
				+ URLEncoder.encode(new JSONArray(params).toString(), "UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * The result of a call that must succeed.
	 */
	protected static Object call(String className, String methodName, Object... params) throws IOException {
		JSONObject answer = rmi(className, methodName, params);
		if (answer.has("error"))
			throw new AssertionError(className + "." + methodName + ": " + answer.get("error"));
		return answer.get("result");
	}

	/**
	 * A cron string for three seconds from now, e.g. with pattern "s m H d M '?'" one that fires
	 * then and not again before next year.
	 */
	protected static String soon(String pattern) {
		java.util.Calendar at = java.util.Calendar.getInstance();
		at.add(java.util.Calendar.SECOND, 3);
		return new java.text.SimpleDateFormat(pattern).format(at.getTime());
	}

	/**
	 * Polls until the condition holds, for at most the given seconds.
	 */
	protected static boolean waitFor(int seconds, Check check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (check.holds())
				return true;
			Thread.sleep(200);
		}
		return check.holds();
	}

	protected interface Check {
		boolean holds() throws Exception;
	}
}
