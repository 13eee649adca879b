/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.framework;

import bof.scheduletask.ScheduleLogModule;
import bof.scheduletask.repository.ScheduleTaskStorageService;
import bof.scheduletask.runneragent.ScheduleSDK;
import bof.state.User;
import bof.util.JSONFields;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST className, methodName and params (a JSON array) with HTTP Basic login: calls that method
 * on the registered instance and answers {"result": ...} or {"error": "..."}.
 */
public class RmiServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(RmiServlet.class);

	private final HostServer host;
	private final Map<String, Object> services = new HashMap<String, Object>();

	RmiServlet(HostServer host) {
		this.host = host;
		services.put("ScheduleSDK", ScheduleSDK.getInstance());
		services.put("ScheduleTaskStorageService", ScheduleTaskStorageService.getInstance());
		services.put("ScheduleLogModule", ScheduleLogModule.getInstance());
		services.put("CatalogTreeModule", host.getCatalogTreeModule());
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		User user = authenticate(req.getHeader("Authorization"));
		JSONObject answer = new JSONObject();
		if (user == null) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			resp.setHeader("WWW-Authenticate", "Basic realm=\"bioffice\"");
			write(resp, answer.put("error", "用户名或密码错误"));
			return;
		}
		host.getStateModule().begin(req, user);
		try {
			Object result = invoke(req.getParameter("className"), req.getParameter("methodName"),
					new JSONArray(req.getParameter("params") == null ? "[]" : req.getParameter("params")));
			host.getDaoModule().doCommit();
			answer.put("result", toJson(result));
		} catch (Throwable t) {
			Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
			log.error("调用失败：" + req.getParameter("className") + "." + req.getParameter("methodName"), cause);
			host.getDaoModule().rollback();
			answer.put("error", cause.getMessage() == null ? cause.toString() : cause.getMessage());
		} finally {
			host.getStateModule().end();
		}
		write(resp, answer);
	}

	private User authenticate(String header) {
		if (header == null || !header.startsWith("Basic "))
			return null;
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 ? host.login(pair[0], pair[1]) : null;
	}

	private Object invoke(String className, String methodName, JSONArray params) throws Exception {
		Object target = services.get(className);
		if (target == null)
			throw new IllegalArgumentException("未注册的服务：" + className);
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == params.length()) {
				Class<?>[] types = method.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					args[i] = fromJson(params.get(i), types[i]);
				return method.invoke(target, args);
			}
		}
		throw new IllegalArgumentException("没有方法：" + className + "." + methodName);
	}

	private static Object fromJson(Object value, Class<?> type) {
		if (value == JSONObject.NULL)
			return null;
		if (type == boolean.class || type == Boolean.class)
			return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
		if (type == int.class || type == Integer.class)
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
		if (List.class.isAssignableFrom(type)) {
			List<String> list = new ArrayList<String>();
			for (Object item : (JSONArray) value)
				list.add(item == JSONObject.NULL ? null : String.valueOf(item));
			return list;
		}
		return String.valueOf(value);
	}

	/**
	 * Classes marked with JSONFields give just those properties, other beans all their getters;
	 * enums give their name, dates milliseconds.
	 */
	static Object toJson(Object value) throws Exception {
		if (value == null)
			return JSONObject.NULL;
		if (value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof bof.net.sf.json.JSONObject)
			return new JSONObject(value.toString());
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
			return obj;
		}
		if (value instanceof Collection || value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : toArray(value);
			for (Object item : items)
				array.put(toJson(item));
			return array;
		}
		JSONObject obj = new JSONObject();
		JSONFields fields = null;
		for (Class<?> c = value.getClass(); c != null && fields == null; c = c.getSuperclass())
			fields = c.getAnnotation(JSONFields.class);
		for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
			if (pd.getReadMethod() != null && (fields == null || java.util.Arrays.asList(fields.fields()).contains(pd.getName())))
				obj.put(pd.getName(), toJson(pd.getReadMethod().invoke(value)));
		}
		return obj;
	}

	private static Object[] toArray(Object array) {
		Object[] items = new Object[Array.getLength(array)];
		for (int i = 0; i < items.length; i++)
			items[i] = Array.get(array, i);
		return items;
	}

	/**
	 * Characters past ASCII are written as unicode escapes, so that a reader in any charset gets them.
	 */
	static void write(HttpServletResponse resp, JSONObject answer) throws IOException {
		StringBuilder out = new StringBuilder();
		for (char c : answer.toString().toCharArray())
			out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		byte[] bytes = out.toString().getBytes(StandardCharsets.US_ASCII);
		resp.setContentType("application/json;charset=UTF-8");
		resp.setContentLength(bytes.length);
		resp.getOutputStream().write(bytes);
	}
}
