/*
 * Writes catalog elements of type TASK or SCHEDULE from their stored records as SAX events. Each
 * becomes an element named by its type, carrying the attributes from buildAttributes plus, for
 * schedules, the stored fields; inside come the permissions from exportPermission and a define
 * element whose type attribute names the task or schedule type and whose CDATA body is the stored
 * define XML. For static export-report tasks, define also gets staticDirName and staticDirAlias,
 * the target directory path that ScheduleTaskImporter uses to rebuild it.
 */
package bof.scheduletask;

import bof.catalogtree.Exporter;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.net.sf.json.JSONObject;
import bof.scheduletask.repository.Schedule;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.repository.Task;
import bof.scheduletask.task.ExportReportTaskBO;
import bof.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 *    从bioffice数据库中导出任务和调度的配置到xml中。
 *
 */

public class ScheduleTaskExporter extends Exporter{
	private static final Logger log = Logger.getLogger(ScheduleTaskExporter.class);

	private Set<String> acceptableTypes;

	public ScheduleTaskExporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
		// Only these two catalog types pass accept; export logs a warning for any other.
		acceptableTypes = new HashSet<String>(Arrays.asList(new String[]{"TASK","SCHEDULE"}));
	}

	public boolean accept(ICatalogElement element) {
		return acceptableTypes.contains(element.getType());
	}

	public void export(ICatalogElement element, TransformerHandler handler) throws SAXException  {
		if(element.getType().equals("TASK")) {
			exportTask(element, handler);
		}else if(element.getType().equals("SCHEDULE")) {
			exportSchedule(element, handler);
		}else {
			log.warn("Unknown type:"+element.getType());
		}
	}

	private void exportTask(ICatalogElement element, TransformerHandler handler) throws SAXException  {
		AttributesImpl attrs = buildAttributes(element);
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(element.getId());
		if(task == null) {
			// A catalog element with no stored record aborts the export instead of writing an
			// empty element.
			throw new IllegalArgumentException("Task '"+element.getId()+"' not exist.");
		}
		handler.startElement("", "", element.getType(), attrs);

		//add task's permissions config info
		exportPermission(element,handler);

		//add type node
		attrs = new AttributesImpl();
		addStringAttr(attrs, "type", task.getType().name());
		if(TaskType.EXPORTREPORT.equals(task.getType())){
			ExportReportTaskBO exportTaskBO = new ExportReportTaskBO(task);
			if("STATIC".equals(exportTaskBO.getExportType())){
				String setting  = exportTaskBO.getExportSetting();
				String pathId = null;
				//setting type may be string(pre ver)
				if(setting != null){
					try{
						JSONObject settingObj = JSONObject.fromString(setting);
						pathId  = settingObj.getString("pathId");
					}catch(Exception e){
						pathId = setting;
					}
				}
				if(!StringUtil.isNullOrEmpty(pathId)){
					// Each path element adds one segment ending in a slash, in list order, and one
					// without an alias uses its name. For names reports and daily with aliases
					// Reports and empty, this gives staticDirName reports/daily/ and
					// staticDirAlias Reports/daily/.
					List<? extends ICatalogElement> els = catalogTreeModule.getCatalogElementPath(pathId);
					if(els != null && els.size() > 0){
						StringBuilder buffAlias= new StringBuilder();
						StringBuilder buffName= new StringBuilder();
						for(ICatalogElement el:els){
							String alias = el.getAlias();
							String name = el.getName();
							alias = StringUtil.isNullOrEmpty(alias)?name:alias;
							buffAlias.append(alias).append('/');
							buffName.append(name).append('/');
						}
						addStringAttr(attrs, "staticDirAlias", buffAlias.toString());
						addStringAttr(attrs, "staticDirName", buffName.toString());
					}
				}
			}
		}
		handler.startElement("", "", "define", attrs);
		// The define XML is written as text inside a CDATA section of the define element.
		handler.startCDATA();
		char[] define = task.getDefineXml().toCharArray();
		handler.characters(define, 0, define.length);
		handler.endCDATA();
		handler.endElement("","","define");

		handler.endElement("", "", element.getType());

	}
	private void exportSchedule(ICatalogElement element, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(element);
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(element.getId());
		if(schedule == null) {
			throw new IllegalArgumentException("Schedule'"+element.getId()+"' not exist.");
		}
		addStringAttr(attrs, "taskids", schedule.getTaskids());
		addStringAttr(attrs, "retrycount", schedule.getRetrycount()+"");
		// The interval Date is written as its milliseconds value, which the importer turns back
		// into a Date.
		addStringAttr(attrs, "retryinterval", schedule.getRetryinterval().getTime()+"");
		addStringAttr(attrs, "status", schedule.getStatus().name());
		addStringAttr(attrs, "creatuserauth", schedule.getCreatuserauth());
		addStringAttr(attrs, "creatusername", schedule.getCreatusername());
		addStringAttr(attrs, "username", schedule.getUsername());
		addStringAttr(attrs, "userpwd", schedule.getUserpwd());
		// All attributes must be set before startElement, since SAX passes them only with the
		// opening event.
		handler.startElement("", "", element.getType(), attrs);

		//add schedule's permissions config info
		exportPermission(element,handler);

		//add type node
		attrs = new AttributesImpl();
		addStringAttr(attrs, "type", schedule.getType().name());
		handler.startElement("", "", "define", attrs);
		handler.startCDATA();
		char[] define = schedule.getDefineXml().toCharArray();
		handler.characters(define, 0, define.length);
		handler.endCDATA();
		handler.endElement("","","define");

		handler.endElement("", "", element.getType());

	}
	private void addStringAttr(AttributesImpl attrs, String name, String value) {
		// A null value omits the attribute; on import, DOM getAttribute then yields an empty
		// string.
		if(value != null)
			attrs.addAttribute("", "", name, "", value);
	}

}
