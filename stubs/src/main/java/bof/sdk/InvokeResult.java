/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk;

public class InvokeResult {

	private final boolean succeed;
	private final Object result;

	public InvokeResult(boolean succeed, Object result) {
		this.succeed = succeed;
		this.result = result;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public Object getResult() {
		return result;
	}
}
