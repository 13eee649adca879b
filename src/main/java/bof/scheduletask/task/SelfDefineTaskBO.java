/*
 * Represents a task whose script is user-written text rather than generated. The script lives only
 * in templateString, which is set through setTemplateScript or read by parseXml from the first
 * CDATA child of the script element. toXml writes it back unchanged with an empty parameters
 * element. The task puts nothing into context itself, so the script sees only what the caller
 * placed there plus the task name.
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
 * 自定义任务类
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo",
		"templateScript" })
public class SelfDefineTaskBO extends TaskBO {

	public SelfDefineTaskBO(Task task) {
		super(task);
	}

	// The base constructor sets templateString from makeTemplateScript, so a new task starts with
	// an empty script until setTemplateScript is called.
	public SelfDefineTaskBO(String name, String alias, String desc) {
		super(name, alias, desc);
	}

	public void setTemplateScript(String script) {
		this.templateString = script;
	}

	public String getTemplateScript() {
		return this.templateString;
	}

	@Override
	public void parseXml(Document xmldoc) {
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
	}

	// Unlike the other task types, this does not call makeTemplateScript, which would replace the
	// user script with an empty string.
	@Override
	public Document toXml() {
		Document doc = XmlUtility.newDocument();

		Element root = doc.createElement(ROOT_ELEMENT_NAME);
		doc.appendChild(root);

		Element scriptElem = doc.createElement(SCRIPT_ELEMENT_NAME);
		root.appendChild(scriptElem);

		Element paramsElem = doc.createElement(PARAMS_ELEMENT_NAME);
		root.appendChild(paramsElem);

		// 设置自定义脚本操作
		Node cdataNode = doc.createCDATASection(this.templateString);
		scriptElem.appendChild(cdataNode);

		return doc;
	}

	@Override
	protected String makeTemplateScript() {
		return "";
	}

	@Override
	public String getCurrentScript() {
		return this.templateString;
	}

	@Override
	public TaskType getType() {
		return TaskType.SELFDEFINE;
	}

	@Override
	protected void handleInputParams() {
	}

	@Override
	protected void handleOutputParams() {
	}
}
