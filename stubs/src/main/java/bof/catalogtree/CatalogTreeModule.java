/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.catalogtree;

import bof.BOFException;
import bof.connectionpool.ConnectionInfo;
import bof.repository.AbstractDAO;
import bof.repository.IResource;
import bof.util.XmlUtility;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The resource tree in t_restree; roots have no parent. Each call runs on its own connection.
 */
public class CatalogTreeModule implements ICatalogTreeModule {

	private static final String COLUMNS = "c_resid, c_resname, c_resalias, c_resdesc, c_restype, c_pid, c_customimage, c_perm, c_content";

	private final ConnectionInfo connectionInfo;
	private final Map<String, AbstractDAO<?, ?>> daos = new HashMap<String, AbstractDAO<?, ?>>();
	private final Set<String> nonChildElementTypes = new HashSet<String>();
	private final Set<String> folderTypes = new HashSet<String>();
	private final List<Importer> importers = new ArrayList<Importer>();
	private final List<Exporter> exporters = new ArrayList<Exporter>();

	public CatalogTreeModule(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		folderTypes.add("FOLDER");
	}

	public void registerDAO(String type, AbstractDAO<?, ?> dao) {
		daos.put(type, dao);
	}

	public void registerNonChildElementType(String type) {
		nonChildElementTypes.add(type);
	}

	public void registerFolderType(String type) {
		folderTypes.add(type);
	}

	public void registerExporter(Importer importer, Exporter exporter) {
		importers.add(importer);
		exporters.add(exporter);
	}

	private int update(String sql, Object... params) {
		try (Connection conn = connectionInfo.open(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new BOFException(e.getMessage());
		}
	}

	private List<CatalogElement> query(String where, Object... params) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		try (Connection conn = connectionInfo.open();
				PreparedStatement ps = conn.prepareStatement("select " + COLUMNS + " from t_restree where " + where)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					CatalogElement el = new CatalogElement();
					el.id = rs.getString(1);
					el.name = rs.getString(2);
					el.alias = rs.getString(3);
					el.desc = rs.getString(4);
					el.type = rs.getString(5);
					el.parentId = rs.getString(6);
					el.customImage = rs.getString(7);
					el.perm = rs.getString(8);
					el.content = rs.getString(9);
					result.add(el);
				}
			}
		} catch (SQLException e) {
			throw new BOFException(e.getMessage());
		}
		return result;
	}

	public ICatalogElement createResourceNode(String parentId, IResource resource, String type) {
		return createResourceNode(parentId, resource, type, 0);
	}

	public ICatalogElement createResourceNode(String parentId, IResource resource, String type, int order) {
		return insert(resource.getId(), resource.getName(), resource.getAlias(), resource.getDesc(), type, parentId,
				order, null, null);
	}

	/**
	 * Folders can be hidden in the server's tree; this stand-in shows every folder.
	 */
	public ICatalogElement createFolder(String parentId, String name, String alias, String desc, String customImage,
			boolean hidden) {
		return insert(bof.util.UUIDGenerator.generate(), name, alias, desc, "FOLDER", parentId, 0, customImage, null);
	}

	public CatalogElement insert(String id, String name, String alias, String desc, String type, String parentId,
			int order, String customImage, String content) {
		CatalogElement parent = parentId == null ? null : getCatalogElementById(parentId);
		if (parentId != null && parent == null)
			throw new BOFException("父节点不存在：" + parentId);
		if (parent != null && nonChildElementTypes.contains(parent.type))
			throw new BOFException("节点不能有子节点：" + parentId);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		update("insert into t_restree(c_resid, c_resname, c_resalias, c_resdesc, c_restype, c_pid, c_order, c_customimage, c_content, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				id, name, alias, desc, type, parentId, order, customImage, content, now, now);
		return getCatalogElementById(id);
	}

	public void updateCatalogElement(String id, String alias, String desc) {
		update("update t_restree set c_resalias = ?, c_resdesc = ?, c_lastmodified = ? where c_resid = ?", alias, desc,
				new Timestamp(System.currentTimeMillis()), id);
	}

	public void updateCatalogElementImage(String id, String customImage) {
		update("update t_restree set c_customimage = ? where c_resid = ?", customImage, id);
	}

	public void updateContent(String id, String content) {
		update("update t_restree set c_content = ?, c_lastmodified = ? where c_resid = ?", content,
				new Timestamp(System.currentTimeMillis()), id);
	}

	public void addDocument(String id) {
		update("update t_restree set c_lastmodified = ? where c_resid = ?", new Timestamp(System.currentTimeMillis()), id);
	}

	public CatalogElement getCatalogElementById(String id) {
		List<CatalogElement> els = query("c_resid = ?", id);
		return els.isEmpty() ? null : els.get(0);
	}

	/**
	 * The first element of one of the types with this name; null when there is none.
	 */
	public CatalogElement getCatalogElementByName(String name, String... types) {
		for (CatalogElement el : query("c_resname = ? order by c_created", name)) {
			if (java.util.Arrays.asList(types).contains(el.type))
				return el;
		}
		return null;
	}

	public List<CatalogElement> getCatalogElementPath(String id) {
		List<CatalogElement> path = new ArrayList<CatalogElement>();
		for (CatalogElement el = getCatalogElementById(id); el != null; el = el.parentId == null ? null
				: getCatalogElementById(el.parentId)) {
			path.add(el);
		}
		Collections.reverse(path);
		return path;
	}

	public List<CatalogElement> getRootElements() {
		return query("c_pid is null order by c_order");
	}

	public List<CatalogElement> getAllChildren(String id) {
		return query("c_pid = ? order by c_order", id);
	}

	/**
	 * An element is accessible when it exists.
	 */
	public boolean isCatalogElementAccessible(String id, String purviewType) {
		return getCatalogElementById(id) != null;
	}

	/**
	 * Writes the chosen elements into one document, each by the exporter that accepts it.
	 */
	public String exportElements(List<String> ids) throws Exception {
		StringWriter out = new StringWriter();
		TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		handler.setResult(new StreamResult(out));
		handler.startDocument();
		handler.startElement("", "", "resources", new AttributesImpl());
		for (String id : ids) {
			CatalogElement el = getCatalogElementById(id);
			if (el == null)
				throw new BOFException("Resource '" + id + "' not exist.");
			for (Exporter exporter : exporters) {
				if (exporter.accept(el)) {
					exporter.export(el, handler);
					break;
				}
			}
		}
		handler.endElement("", "", "resources");
		handler.endDocument();
		return out.toString();
	}

	/**
	 * Hands each element of the document to the importer that accepts it, under the parent folder.
	 */
	public int importResources(String parentId, String xml) {
		ICatalogElement parent = getCatalogElementById(parentId);
		if (parent == null)
			throw new BOFException("父节点不存在：" + parentId);
		int count = 0;
		Element root = XmlUtility.parse(xml).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			ImportResourceItem item = new ImportResourceItem((Element) n);
			for (Importer importer : importers) {
				if (importer.accept(item)) {
					importer.importResource(item, parent);
					count++;
					break;
				}
			}
		}
		return count;
	}
}
