/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.state;

/**
 * A row of t_user.
 */
public class User {

	private final String id;
	private final String name;

	public User(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
