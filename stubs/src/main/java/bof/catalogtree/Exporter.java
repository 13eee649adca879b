/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.catalogtree;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes one kind of catalog element into an export document.
 */
public abstract class Exporter {

	protected ICatalogTreeModule catalogTreeModule;

	public Exporter(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement element);

	public abstract void export(ICatalogElement element, TransformerHandler handler) throws SAXException;

	protected AttributesImpl buildAttributes(ICatalogElement element) {
		CatalogElement el = (CatalogElement) element;
		AttributesImpl attrs = new AttributesImpl();
		String[][] values = { { "id", el.getId() }, { "name", el.getName() }, { "alias", el.getAlias() },
				{ "desc", el.getDesc() }, { "customImage", el.getCustomImage() } };
		for (String[] value : values) {
			if (value[1] != null)
				attrs.addAttribute("", "", value[0], "", value[1]);
		}
		return attrs;
	}

	/**
	 * Writes the element's permission XML as the text of a permission element.
	 */
	protected void exportPermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
		String perm = ((CatalogElement) element).getPerm();
		if (perm == null)
			return;
		handler.startElement("", "", "permission", new AttributesImpl());
		handler.characters(perm.toCharArray(), 0, perm.length());
		handler.endElement("", "", "permission");
	}
}
