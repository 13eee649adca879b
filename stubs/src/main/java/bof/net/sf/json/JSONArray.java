/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.net.sf.json;

/**
 * A JSON array with json-lib's behaviour, handed on to org.json.
 */
public class JSONArray {

	final org.json.JSONArray json;

	/**
	 * Throws when the text is not a JSON array.
	 */
	public JSONArray(String text) {
		this(parse(text));
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	private static org.json.JSONArray parse(String text) {
		try {
			return new org.json.JSONArray(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public int length() {
		return json.length();
	}

	public Object get(int index) {
		try {
			return JSONObject.wrap(json.get(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String getString(int index) {
		return String.valueOf(get(index));
	}

	public JSONArray getJSONArray(int index) {
		Object v = get(index);
		if (v instanceof JSONArray)
			return (JSONArray) v;
		throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
	}

	public String toString() {
		return json.toString();
	}
}
