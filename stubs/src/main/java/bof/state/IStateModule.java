/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.state;

public interface IStateModule {
	User getCurrentUser();

	void setSessionAttribute(String name, Object value);

	Object getSessionAttribute(String name);
}
