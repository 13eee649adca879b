/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.catalogtree;

/**
 * Brings one kind of exported element back into the tree.
 */
public abstract class Importer {

	protected ICatalogTreeModule catalogTreeModule;

	protected Importer(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ImportResourceItem item);

	public abstract void importByType(String type, Object[] params);

	public abstract void importResource(ImportResourceItem item, ICatalogElement parent);
}
