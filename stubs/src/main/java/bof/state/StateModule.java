/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.state;

import javax.servlet.http.HttpServletRequest;

/**
 * The current user and the HTTP session of the request that the calling thread serves.
 */
public class StateModule implements IStateModule {

	private final ThreadLocal<HttpServletRequest> requests = new ThreadLocal<HttpServletRequest>();
	private final ThreadLocal<User> users = new ThreadLocal<User>();

	public void begin(HttpServletRequest request, User user) {
		requests.set(request);
		users.set(user);
	}

	public void end() {
		requests.remove();
		users.remove();
	}

	public User getCurrentUser() {
		return users.get();
	}

	public void setSessionAttribute(String name, Object value) {
		HttpServletRequest request = requests.get();
		if (request != null)
			request.getSession(true).setAttribute(name, value);
	}

	public Object getSessionAttribute(String name) {
		HttpServletRequest request = requests.get();
		return request == null ? null : request.getSession(true).getAttribute(name);
	}
}
