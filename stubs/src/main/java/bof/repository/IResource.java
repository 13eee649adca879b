/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.repository;

public interface IResource {
	String getId();

	String getName();

	String getAlias();

	String getDesc();
}
