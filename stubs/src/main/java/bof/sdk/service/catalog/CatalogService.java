/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.catalog;

import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.ICatalogElement;
import bof.framework.HostServer;
import bof.sdk.ClientConnector;

/**
 * The catalog tree as a connection's user sees it.
 */
public class CatalogService {

	private final ClientConnector connector;

	public CatalogService(ClientConnector connector) {
		this.connector = connector;
	}

	private CatalogTreeModule tree() {
		connector.getUser();
		return HostServer.getCurrent().getCatalogTreeModule();
	}

	public ICatalogElement getCatalogElementById(String id) {
		return tree().getCatalogElementById(id);
	}

	public boolean isCatalogElementAccessible(String id, String purviewType) {
		return tree().isCatalogElementAccessible(id, purviewType);
	}

	public ICatalogElement createFolder(String parentId, String name, String alias, String desc, String customImage,
			boolean hidden) {
		return tree().createFolder(parentId, name, alias, desc, customImage, hidden);
	}
}
