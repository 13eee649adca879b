/*
 * Holds the settings of a scheduled report-export task and converts them between the task's
 * definition XML and the script context. When built from a stored Task, the base constructor calls
 * parseXml, which reads the report id, export and send settings, the every-param flag and the list
 * of report parameter triples. init then replaces any field still null with an empty value. toXml
 * writes the same values back and regenerates the fixed script line each time. handleInputParams
 * copies the values into the shared context before the script runs.
 */
package bof.scheduletask.task;

import bof.scheduletask.TaskType;
import bof.scheduletask.repository.Task;
import bof.util.JSONFields;
import bof.util.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 导出报表任务BO类
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo", 
		"reportId", "everyParam", "reportParamSetting", 
		"exportType", "exportSetting", 
		"sendType", "sendSetting" })
public class ExportReportTaskBO extends TaskBO {

	/**
	 * 报表id
	 */
	private String reportId;
	
	// Saved as the string "true" or "false"; when parsed, any attribute value other than exactly
	// "true" becomes false.
	private boolean everyParam;
	
	/**
	 * 报表参数设置，每个数组index=0为id的值，index=1为value的值，
	 * index=2为displayvalue的值
	 */
	private List<String[]> reportParamSetting;
	
	/**
	 * 导出类型
	 */
	private String exportType;
	
	/**
	 * 导出设置
	 */
	private String exportSetting;
	
	/**
	 * 发送类型
	 */
	private String sendType;
	
	/**
	 * 发送设置
	 */
	private String sendSetting;

	// Tag names of the input parameter elements. parseXml and toXml must use the same names,
	// because parsing finds each element by tag name alone.
	protected final static String PARAM_REPORT_ID = "report_id";
	
	protected final static String PARAM_EXPORT_TYPE = "export_type";
	
	protected final static String PARAM_EXPORT_SETTING = "export_setting";
	
	protected final static String PARAM_EVERY_PARAM = "every_param";
	
	protected final static String PARAM_REPORTPARAM_SETTING = "report_param_setting";
	
	// Each report parameter is one report_param element holding id, value and displayvalue
	// children, matching indexes 0 to 2 of a reportParamSetting entry.
	protected final static String REPORTPARAM_SETTING_NAME = "report_param";
	
	protected final static String REPORTPARAM_SETTING_ID = "id";
	
	protected final static String REPORTPARAM_SETTING_VALUE = "value";
	
	protected final static String REPORTPARAM_SETTING_DISPLAYVALUE = "displayvalue";
	
	protected final static String PARAM_SEND_TYPE = "send_type";
	
	protected final static String PARAM_SEND_SETTING = "send_setting";
	
	// The base constructor runs parseXml before this body, so init only fills fields the stored
	// XML left null, for example exportSetting when the export_setting element had no CDATA child.
	public ExportReportTaskBO(Task task){
		super(task);
		init();
	}
	
	// The base constructor has already set templateString from makeTemplateScript; init then
	// starts every field empty instead of null.
	public ExportReportTaskBO(String name, String alias, String desc) {
		super(name, alias, desc);
		init();
	}
	
	private void init(){
		if (reportId == null)
			reportId = "";
		if (reportParamSetting == null)
			reportParamSetting = new ArrayList<String[]>();
		if (exportType == null)
			exportType = "";
		if (exportSetting == null)
			exportSetting = "";
		if (sendType == null)
			sendType = "";
		if (sendSetting == null)
			sendSetting = "";
	}

	// These keys are what code reading context during the script must use; reportParamSetting is
	// put in as the same list object this task holds.
	@Override
	protected void handleInputParams() {
		context.put("reportId", reportId);
		context.put("exportType", exportType);
		context.put("exportSetting", exportSetting);
		context.put("everyParam", everyParam);
		context.put("reportParamSetting", reportParamSetting);
		context.put("sendType", sendType);
		context.put("sendSetting", sendSetting);
	}

	@Override
	protected void handleOutputParams() {
	}

	// The export script is a single fixed call; all task-specific data reaches it through context,
	// not through the script text.
	@Override
	protected String makeTemplateScript() {
		StringBuilder template = new StringBuilder();
		template
				.append("new ExportReportComponentEx(connector, context).doExportReport();\n");
		return template.toString();
	}

	// Requires the script, parameters and inputs elements and every named input element; if one is
	// missing, item(0) returns null and the casts and calls below throw.
	@Override
	protected void parseXml(Document xmldoc) {
		Element root = (Element) xmldoc.getFirstChild();

		Element scriptElem = (Element) root.getElementsByTagName(
				SCRIPT_ELEMENT_NAME).item(0);

		// Only the first CDATA child is taken as the script; text or whitespace nodes around it
		// are skipped.
		NodeList nl = scriptElem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node temp = nl.item(i);
			if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {
				templateString = XmlUtility.getTextContent(temp);
				break;
			}
		}

		Element
			paramElem = (Element) root.getElementsByTagName(PARAMS_ELEMENT_NAME).item(0),
			inputElem = (Element) paramElem.getElementsByTagName(INPUT_PARAMS_NAME).item(0),
			report = (Element) inputElem.getElementsByTagName(PARAM_REPORT_ID).item(0),
			exType = (Element) inputElem.getElementsByTagName(PARAM_EXPORT_TYPE).item(0),
			exSettingElem = (Element) inputElem.getElementsByTagName(PARAM_EXPORT_SETTING).item(0),
			sType = (Element) inputElem.getElementsByTagName(PARAM_SEND_TYPE).item(0),
			sSettingElem = (Element) inputElem.getElementsByTagName(PARAM_SEND_SETTING).item(0),
			everyParamElem = (Element) inputElem.getElementsByTagName(PARAM_EVERY_PARAM).item(0);
		
		// exportSetting is stored as CDATA text rather than as an attribute, so it is read the
		// same way as the script.
		nl = exSettingElem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node temp = nl.item(i);
			if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {
				exportSetting = XmlUtility.getTextContent(temp);
				break;
			}
		}
		
		// The remaining scalar settings, sendSetting included, are kept in a value attribute; a
		// missing attribute gives an empty string.
		this.reportId = report.getAttribute("value");
		this.exportType = exType.getAttribute("value");
		this.sendType = sType.getAttribute("value");
		this.sendSetting = sSettingElem.getAttribute("value");
		this.everyParam = everyParamElem.getAttribute("value").equals("true");
		
		Element allReportParam = (Element) inputElem.getElementsByTagName(PARAM_REPORTPARAM_SETTING).item(0);
		// The list is rebuilt from scratch in document order; with no report_param elements it
		// stays empty.
		this.reportParamSetting = new ArrayList<String[]>();
		NodeList paramNodes = allReportParam.getElementsByTagName(REPORTPARAM_SETTING_NAME);
		for (int i = 0; i < paramNodes.getLength(); i++) {
			Element paramSetting = (Element) paramNodes.item(i);
			Element reportId = (Element) paramSetting.getElementsByTagName(REPORTPARAM_SETTING_ID).item(0);
			Element reportValue = (Element) paramSetting.getElementsByTagName(REPORTPARAM_SETTING_VALUE).item(0);
			Element reportDisplayValue = (Element) paramSetting.getElementsByTagName(REPORTPARAM_SETTING_DISPLAYVALUE).item(0);
			// Each entry here has exactly three slots, while changeParamSettingFormat builds
			// four-slot arrays; toXml accepts both because it reads only the first three.
			String[] oneSetting = new String[3];
			oneSetting[0] = reportId.getAttribute("value");
			oneSetting[1] = reportValue.getAttribute("value");
			oneSetting[2] = reportDisplayValue.getAttribute("value");
			this.reportParamSetting.add(oneSetting);
		}
	}

	// Builds the document from the current field values. The input children are written in a
	// different order than parseXml reads them, which does not matter because lookup is by tag
	// name.
	@Override
	protected Document toXml() {
		Document doc = XmlUtility.newDocument();
		
		Element root = doc.createElement(ROOT_ELEMENT_NAME);
		doc.appendChild(root);

		Element scriptElem = doc.createElement(SCRIPT_ELEMENT_NAME);

		Element paramsElem = doc.createElement(PARAMS_ELEMENT_NAME);
		root.appendChild(scriptElem);
		root.appendChild(paramsElem);
		
		// Recomputing the script here means a saved task always carries the fixed export call,
		// whatever script text was parsed.
		templateString = makeTemplateScript();
		Node cdataNode = doc.createCDATASection(templateString);
		scriptElem.appendChild(cdataNode);
		
		Element
			inputElem = doc.createElement(INPUT_PARAMS_NAME),
			outputElem = doc.createElement(OUTPUT_PARAMS_NAME),
			report = doc.createElement(PARAM_REPORT_ID),
			exType = doc.createElement(PARAM_EXPORT_TYPE),
			exSettingElem = doc.createElement(PARAM_EXPORT_SETTING),
			everyParamElem = doc.createElement(PARAM_EVERY_PARAM),
			allReportParam = doc.createElement(PARAM_REPORTPARAM_SETTING),
			sType = doc.createElement(PARAM_SEND_TYPE),
			sSettingElem = doc.createElement(PARAM_SEND_SETTING);
		report.setAttribute("src", "static");
		report.setAttribute("value", this.reportId);
		exType.setAttribute("src", "static");
		exType.setAttribute("value", this.exportType);
		
		// CDATA keeps the setting text unescaped inside the element, matching how parseXml reads
		// it back.
		Node temp = doc.createCDATASection(exportSetting);
		exSettingElem.appendChild(temp);
		
		everyParamElem.setAttribute("src", "static");
		if (this.everyParam)
			everyParamElem.setAttribute("value", "true");
		else
			everyParamElem.setAttribute("value", "false");
		
		// Entries shorter than three are skipped. Any extra slots, such as the fourth "false" from
		// changeParamSettingFormat, are not saved.
		for (String[] oneParam : this.reportParamSetting) {
			if (oneParam.length < 3)
				continue;
			
			Element reportParam = doc.createElement(REPORTPARAM_SETTING_NAME);
			Element reportId = doc.createElement(REPORTPARAM_SETTING_ID);
			reportId.setAttribute("src", "static");
			reportId.setAttribute("value", oneParam[0]);
			reportParam.appendChild(reportId);
			
			Element reportValue = doc.createElement(REPORTPARAM_SETTING_VALUE);
			reportValue.setAttribute("src", "static");
			reportValue.setAttribute("value", oneParam[1]);
			reportParam.appendChild(reportValue);
			
			Element reportDisplayValue = doc.createElement(REPORTPARAM_SETTING_DISPLAYVALUE);
			reportDisplayValue.setAttribute("src", "static");
			reportDisplayValue.setAttribute("value", oneParam[2]);
			reportParam.appendChild(reportDisplayValue);
			
			allReportParam.appendChild(reportParam);
		}
		
		sType.setAttribute("src", "static");
		sType.setAttribute("value", this.sendType);
		sSettingElem.setAttribute("src", "static");
		sSettingElem.setAttribute("value", this.sendSetting);
		
		inputElem.appendChild(report);
		inputElem.appendChild(everyParamElem);
		inputElem.appendChild(allReportParam);
		inputElem.appendChild(exType);
		inputElem.appendChild(exSettingElem);
		inputElem.appendChild(sType);
		inputElem.appendChild(sSettingElem);
		paramsElem.appendChild(inputElem);
		paramsElem.appendChild(outputElem);
		
		return doc;
	}

	@Override
	public TaskType getType() {
		return TaskType.EXPORTREPORT;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getExportType() {
		return exportType;
	}

	public void setExportType(String exportType) {
		this.exportType = exportType;
	}

	public List<String[]> getReportParamSetting() {
		return reportParamSetting;
	}

	public void setReportParamSetting(List<String[]> reportParamSetting) {
		this.reportParamSetting = reportParamSetting;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public boolean isEveryParam() {
		return everyParam;
	}

	public void setEveryParam(boolean everyParam) {
		this.everyParam = everyParam;
	}

	public String getExportSetting() {
		return exportSetting;
	}

	public void setExportSetting(String exportSetting) {
		this.exportSetting = exportSetting;
	}

	public String getSendSetting() {
		return sendSetting;
	}

	public void setSendSetting(String sendSetting) {
		this.sendSetting = sendSetting;
	}

	/**
	 * 将参数列表按每三个一组转换成设置数组，第四项固定为"false"
	 */
	public static List<String[]> changeParamSettingFormat(List<String> paramSetting){
		// Groups consecutive triples: six inputs a,b,c,d,e,f give [a,b,c,"false"] and
		// [d,e,f,"false"].
		List<String[]> list = new ArrayList<String[]>();
		
		// A null list, or a size not divisible by three such as seven entries, yields an empty
		// list rather than a partial one.
		if (paramSetting != null && paramSetting.size() % 3 == 0){
			int paramNums = paramSetting.size() / 3;
			for (int i = 0; i < paramNums; i++){
				String[] value = new String[4];
				value[0] = paramSetting.get(i * 3);
				value[1] = paramSetting.get(i * 3 + 1);
				value[2] = paramSetting.get(i * 3 + 2);
				value[3] = "false";
				list.add(value);
		    }
		}
		
		return list;
	}
}
