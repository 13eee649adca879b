/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.catalogtree;

public enum PurviewType {
	REF;

	public String getName() {
		return name();
	}
}
