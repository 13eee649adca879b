/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.util;

public enum DBType {
	H2
}
