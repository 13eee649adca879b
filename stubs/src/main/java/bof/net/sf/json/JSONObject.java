/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.net.sf.json;

/**
 * A JSON object with json-lib's behaviour, handed on to org.json.
 */
public class JSONObject {

	final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	/**
	 * Throws when the text is not a JSON object.
	 */
	public static JSONObject fromString(String text) {
		try {
			return new JSONObject(new org.json.JSONObject(text));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	/**
	 * Nested objects and arrays come back as this package's types.
	 */
	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) value);
		return value;
	}

	public Object get(String key) {
		return wrap(value(key));
	}

	private Object value(String key) {
		try {
			return json.get(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	/**
	 * The value's text, whatever its type; a JSON null gives "null".
	 */
	public String getString(String key) {
		return String.valueOf(value(key));
	}

	public boolean getBoolean(String key) {
		Object v = value(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		if ("true".equalsIgnoreCase(String.valueOf(v)) || "false".equalsIgnoreCase(String.valueOf(v)))
			return Boolean.parseBoolean(String.valueOf(v));
		throw new JSONException("JSONObject[\"" + key + "\"] is not a Boolean.");
	}

	public int getInt(String key) {
		Object v = value(key);
		try {
			return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v));
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[\"" + key + "\"] is not a number.");
		}
	}

	public JSONArray getJSONArray(String key) {
		Object v = get(key);
		if (v instanceof JSONArray)
			return (JSONArray) v;
		throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONArray.");
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public JSONObject put(String key, Object value) {
		json.put(key, unwrap(value));
		return this;
	}

	static Object unwrap(Object value) {
		if (value instanceof JSONObject)
			return ((JSONObject) value).json;
		if (value instanceof JSONArray)
			return ((JSONArray) value).json;
		return value == null ? org.json.JSONObject.NULL : value;
	}

	public String toString() {
		return json.toString();
	}
}
