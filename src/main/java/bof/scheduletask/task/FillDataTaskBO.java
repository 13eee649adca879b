/*
 * Holds the data source id, schema name and table id for a scheduled table-loading task. A stored
 * Task is read through parseXml during the base constructor, and init then turns any field still
 * null into an empty string. toXml writes the three values back as value attributes next to the
 * fixed script. Before the script runs, handleInputParams puts them into the shared context under
 * keys that differ from the field names.
 */
package bof.scheduletask.task;

import bof.scheduletask.TaskType;
import bof.scheduletask.repository.Task;
import bof.util.JSONFields;
import bof.util.XmlUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 数据装载的定时任务的BO类
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo",
		"datasrcid", "schema", "tableid" })
public class FillDataTaskBO extends TaskBO {

	/**
	 * 数据源id
	 */
	private String datasrcid;

	/**
	 * 模式名称
	 */
	private String schema;

	/**
	 * 表id
	 */
	private String tableid;

	protected final static String PARAM_DATASRC_ID = "datasrcid";

	protected final static String PARAM_SCHEMA_NAME = "schema";

	protected final static String PARAM_TABLE_ID = "tableid";

	// parseXml has already run in the base constructor when init executes, so parsed values are
	// kept and only nulls are replaced.
	public FillDataTaskBO(Task task) {
		super(task);
		init();
	}

	public FillDataTaskBO(String name, String alias, String desc) {
		super(name, alias, desc);
		init();
	}

	private void init() {
		if (datasrcid == null)
			datasrcid = "";
		if (schema == null)
			schema = "";
		if (tableid == null)
			tableid = "";
	}

	// The context keys are datasrcId, schemaName and tableId rather than the field names, so
	// anything reading context must use these spellings.
	@Override
	protected void handleInputParams() {
		context.put("datasrcId", datasrcid);
		context.put("schemaName", schema);
		context.put("tableId", tableid);
	}

	@Override
	protected void handleOutputParams() {
	}

	// The script is one fixed call; which table gets loaded is decided only by the context values.
	@Override
	protected String makeTemplateScript() {
		StringBuilder template = new StringBuilder();
		template
				.append("new ETLComponentEx(connector, context).fillTableData();\n");
		return template.toString();
	}

	// The script text read here is replaced whenever toXml runs. A missing parameters, inputs or
	// value element makes the lookups below throw.
	@Override
	protected void parseXml(Document xmldoc) {
		Element root = (Element) xmldoc.getFirstChild();

		Element scriptElem = (Element) root.getElementsByTagName(
				SCRIPT_ELEMENT_NAME).item(0);

		NodeList nl = scriptElem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node temp = nl.item(i);
			if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {
				templateString = XmlUtility.getTextContent(temp);
				break;
			}
		}

		Element paramElem = (Element) root.getElementsByTagName(
				PARAMS_ELEMENT_NAME).item(0);
		Element inputElem = (Element) paramElem.getElementsByTagName(
				INPUT_PARAMS_NAME).item(0);
		Element datasrc = (Element) inputElem.getElementsByTagName(
				PARAM_DATASRC_ID).item(0);
		Element schemaElem = (Element) inputElem
				.getElementsByTagName(PARAM_SCHEMA_NAME).item(0);
		Element table = (Element) inputElem.getElementsByTagName(PARAM_TABLE_ID)
				.item(0);

		// getAttribute returns an empty string, not null, when the value attribute is absent.
		this.datasrcid = datasrc.getAttribute("value");
		this.schema = schemaElem.getAttribute("value");
		this.tableid = table.getAttribute("value");
	}

	@Override
	protected Document toXml() {
		Document doc = XmlUtility.newDocument();

		Element root = doc.createElement(ROOT_ELEMENT_NAME);
		doc.appendChild(root);

		Element scriptElem = doc.createElement(SCRIPT_ELEMENT_NAME);

		Element paramsElem = doc.createElement(PARAMS_ELEMENT_NAME);
		root.appendChild(scriptElem);
		root.appendChild(paramsElem);

		// Regenerated on every save, so the stored script always matches makeTemplateScript.
		templateString = makeTemplateScript();
		Node cdataNode = doc.createCDATASection(templateString);
		scriptElem.appendChild(cdataNode);

		Element inputElem = doc.createElement(INPUT_PARAMS_NAME);
		Element outputElem = doc.createElement(OUTPUT_PARAMS_NAME);

		Element datasrc = doc.createElement(PARAM_DATASRC_ID);
		Element schemaElem = doc.createElement(PARAM_SCHEMA_NAME);
		Element table = doc.createElement(PARAM_TABLE_ID);

		datasrc.setAttribute("src", "static");
		datasrc.setAttribute("value", datasrcid);
		schemaElem.setAttribute("src", "static");
		schemaElem.setAttribute("value", schema);
		table.setAttribute("src", "static");
		table.setAttribute("value", tableid);

		inputElem.appendChild(datasrc);
		inputElem.appendChild(schemaElem);
		inputElem.appendChild(table);
		paramsElem.appendChild(inputElem);
		paramsElem.appendChild(outputElem);

		return doc;
	}

	@Override
	public TaskType getType() {
		return TaskType.FILLDATA;
	}

	public String getDatasrcid() {
		return datasrcid;
	}

	public void setDatasrcid(String datasrcid) {
		this.datasrcid = datasrcid;
	}

	public String getTableid() {
		return tableid;
	}

	public void setTableid(String tableid) {
		this.tableid = tableid;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}
