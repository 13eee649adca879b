/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.managereport;

public interface IParam {
	String getId();

	String getName();

	String getDisplayValue();
}
