/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.catalogtree;

public interface ICatalogElement {
	String getId();

	String getName();

	String getAlias();

	String getType();
}
