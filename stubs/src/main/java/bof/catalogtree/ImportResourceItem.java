/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.catalogtree;

import org.w3c.dom.Element;

/**
 * One exported element of an import document.
 */
public class ImportResourceItem {

	private final Element element;

	public ImportResourceItem(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public String getType() {
		return element.getTagName();
	}

	public String getId() {
		return element.getAttribute("id");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public String getAlias() {
		return element.getAttribute("alias");
	}

	public String getCustomImage() {
		return element.getAttribute("customImage");
	}
}
