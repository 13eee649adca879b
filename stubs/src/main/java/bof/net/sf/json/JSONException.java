/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.net.sf.json;

public class JSONException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
