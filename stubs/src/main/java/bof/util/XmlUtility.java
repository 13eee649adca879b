/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.util;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtility {

	private static DocumentBuilder builder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document parse(String xml) {
		return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static Document parse(InputStream in) {
		try {
			return builder().parse(in);
		} catch (Exception e) {
			throw new IllegalArgumentException("XML解析失败：" + e.getMessage(), e);
		}
	}

	public static Document newDocument() {
		try {
			return builder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String save(Document doc) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getTextContent(Node node) {
		return node.getTextContent();
	}

	public static Element getChildElementByTagName(Element parent, String tagName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tagName.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	/**
	 * Sets each String property of the bean that the element names, as an attribute or as a child
	 * element's text; a child element wins over an attribute of the same name.
	 */
	public static void loadObject(Element element, Object bean) {
		if (element == null)
			return;
		try {
			for (PropertyDescriptor pd : java.beans.Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				if (pd.getWriteMethod() == null || pd.getPropertyType() != String.class)
					continue;
				String value = element.hasAttribute(pd.getName()) ? element.getAttribute(pd.getName()) : null;
				Element child = getChildElementByTagName(element, pd.getName());
				if (child != null)
					value = child.getTextContent().trim();
				if (value != null)
					pd.getWriteMethod().invoke(bean, value);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
