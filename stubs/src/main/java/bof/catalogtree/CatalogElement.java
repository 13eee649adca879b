/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.catalogtree;

/**
 * A row of t_restree.
 */
public class CatalogElement implements ICatalogElement {

	String id, name, alias, desc, type, parentId, customImage, perm, content;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getDesc() {
		return desc;
	}

	public String getType() {
		return type;
	}

	public String getParentId() {
		return parentId;
	}

	public String getCustomImage() {
		return customImage;
	}

	public String getPerm() {
		return perm;
	}

	/**
	 * What the element holds, e.g. a report's definition.
	 */
	public String getContent() {
		return content;
	}
}
