/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.catalogtree;

import bof.repository.AbstractDAO;
import bof.repository.IResource;

import java.util.List;

public interface ICatalogTreeModule {
	void registerDAO(String type, AbstractDAO<?, ?> dao);

	void registerNonChildElementType(String type);

	void registerFolderType(String type);

	void registerExporter(Importer importer, Exporter exporter);

	ICatalogElement createResourceNode(String parentId, IResource resource, String type);

	ICatalogElement createResourceNode(String parentId, IResource resource, String type, int order);

	ICatalogElement createFolder(String parentId, String name, String alias, String desc, String customImage,
			boolean hidden);

	void updateCatalogElement(String id, String alias, String desc);

	void updateCatalogElementImage(String id, String customImage);

	/**
	 * Touches the element's last-modified time.
	 */
	void addDocument(String id);

	ICatalogElement getCatalogElementById(String id);

	/**
	 * From the root down to the element itself.
	 */
	List<? extends ICatalogElement> getCatalogElementPath(String id);

	List<? extends ICatalogElement> getRootElements();

	List<? extends ICatalogElement> getAllChildren(String id);

	boolean isCatalogElementAccessible(String id, String purviewType);
}
