/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof;

public class BOFException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BOFException(String message) {
		super(message);
	}
}
