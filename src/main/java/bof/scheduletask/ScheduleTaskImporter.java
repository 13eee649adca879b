/*
 * Reads TASK and SCHEDULE items written by ScheduleTaskExporter back into stored records and the
 * catalog tree. Each item is looked up by id: an existing record is updated along with its catalog
 * element, and a new one is saved and given a resource node under the parent; either way its
 * custom image is then set. Imported schedules always start DEACTIVE. For static export-report
 * tasks, a SELF_ directory is re-pointed to the importing user's own, and makeDirNode creates
 * missing folders and the directory node.
 */
package bof.scheduletask;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.ImportResourceItem;
import bof.catalogtree.Importer;
import bof.net.sf.json.JSONObject;
import bof.repository.IResource;
import bof.scheduletask.repository.Schedule;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.repository.Task;
import bof.scheduletask.task.ExportReportTaskBO;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class ScheduleTaskImporter extends Importer{
	protected ScheduleTaskImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	public boolean accept(ImportResourceItem item) {
		if(item.getType().equals("TASK")){
			return true;
		}else if(item.getType().equals("SCHEDULE")){
			return true;
		}
		return false;
	}

	@Override
	public void importByType(String type,Object[] params) {
	}

	public void importResource(ImportResourceItem item,ICatalogElement parent) {
		if(item.getType().equals("TASK")){
			importTask(item,parent);
		}else if(item.getType().equals("SCHEDULE")){
			importSchedule(item,parent);
		}
	}

	private void importSchedule(ImportResourceItem item,ICatalogElement parent) {
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(item.getId());
		boolean exists = schedule != null;
		if(schedule == null) {
			schedule = new Schedule();
		 	schedule.setId(item.getId());
		}
		Element element = item.getElement();
		Element define= XmlUtility.getChildElementByTagName(element, "define");
		schedule.setName(item.getName());
		schedule.setAlias(item.getAlias());
		schedule.setDesc(element.getAttribute("desc"));
		schedule.setTaskids(element.getAttribute("taskids"));
		// A missing retrycount or retryinterval attribute reads as an empty string and makes
		// parsing throw NumberFormatException.
		schedule.setRetrycount(Integer.parseInt(element.getAttribute("retrycount")));
		schedule.setRetryinterval(new Date(Long.parseLong(element.getAttribute("retryinterval"))));
		// Status is set here, not read, so the exported status attribute is ignored.
		schedule.setStatus(ScheduleStatus.DEACTIVE);
		schedule.setCreatuserauth(element.getAttribute("creatuserauth"));
		schedule.setCreatusername(element.getAttribute("creatusername"));
		schedule.setUsername(element.getAttribute("username"));
		schedule.setUserpwd(element.getAttribute("userpwd"));
		String type = define.getAttribute("type");
		// Only the exact value Time is upper-cased, so valueOf looks up TIME; any other value must
		// already match a ScheduleType constant name or valueOf throws IllegalArgumentException.
		if("Time".equals(type)){
			type = type.toUpperCase();
		}
		schedule.setType(ScheduleType.valueOf(type));
		schedule.setDefineXml(XmlUtility.getTextContent(define));
		if(exists){
		 	ScheduleTaskDAOFactory.getScheduleDAO().update(schedule);
		 	catalogTreeModule.updateCatalogElement(schedule.getId(),schedule.getAlias(),schedule.getDesc());
		}else{
			ScheduleTaskDAOFactory.getScheduleDAO().save(schedule);
		 	catalogTreeModule.createResourceNode(parent.getId(),schedule,"SCHEDULE");
		}
 		catalogTreeModule.updateCatalogElementImage(item.getId(),item.getCustomImage());
	}

	private void importTask(ImportResourceItem item,ICatalogElement parent) {
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(item.getId());
		boolean exists = task != null;
		if(task == null) {
			task = new Task();
		 	task.setId(item.getId());
		}
		Element element = item.getElement();
		Element define= XmlUtility.getChildElementByTagName(element, "define");
		task.setName(item.getName());
		task.setAlias(item.getAlias());
		task.setDesc(element.getAttribute("desc"));
		task.setType(TaskType.valueOf(define.getAttribute("type")));
		task.setDefineXml(XmlUtility.getTextContent(define));
		if(exists){
		 	ScheduleTaskDAOFactory.getTaskDAO().update(task);
		 	catalogTreeModule.updateCatalogElement(task.getId(),task.getAlias(),task.getDesc());
		}else{
			ScheduleTaskDAOFactory.getTaskDAO().save(task);
		 	catalogTreeModule.createResourceNode(parent.getId(),task,"TASK");
		}
 		catalogTreeModule.updateCatalogElementImage(item.getId(),item.getCustomImage());

		//for static export tasks, point the export dir to the current user and make sure it exists
		if(TaskType.EXPORTREPORT.equals(task.getType())){
			ExportReportTaskBO exportTaskBO = new ExportReportTaskBO(task);
			if("STATIC".equals(exportTaskBO.getExportType())){
				String setting  = exportTaskBO.getExportSetting();
				String pathId = null;
				JSONObject settingObj = null;
				//setting type may be string(pre ver)
				if(setting != null){
					// Same parsing as the exporter; settingObj stays null for a plain-string
					// setting, so a JSON object is built only if it is rewritten below.
					try{
						settingObj = JSONObject.fromString(setting);
						pathId  = settingObj.getString("pathId");
					}catch(Exception e){
						pathId = setting;
					}
				}
				if(!StringUtil.isNullOrEmpty(pathId)){
					String prefix = "SELF_";
					String userId = ScheduleTaskModule.getInstance().getStateModule().getCurrentUser().getId();
					String pathAlias = define.getAttribute("staticDirAlias");
					String pathName = define.getAttribute("staticDirName");
					// With no exported path name, the target falls back to the user's own SELF_
					// folder, its name and alias each given a trailing slash, the alias falling
					// back to the name.
					if(StringUtil.isNullOrEmpty(pathName)){
						pathId = prefix+userId;
						ICatalogElement el = catalogTreeModule.getCatalogElementById(pathId);
						pathName = el.getName()+"/";
						String alias = el.getAlias();
						pathAlias = (StringUtil.isNullOrEmpty(alias)?pathName:(alias+"/"));
					}
					// A path under SELF_ is rewritten for the importing user, so SELF_u1 becomes
					// SELF_u2 for user u2, and the task is saved again with the new pathId,
					// turning a plain-string setting into JSON.
					if(pathId.startsWith(prefix)){
						pathId = prefix+userId;
						if(settingObj == null){
							settingObj = new JSONObject();
						}
						settingObj.put("pathId", pathId);
						exportTaskBO.setExportSetting(settingObj.toString());
						ScheduleTaskDAOFactory.getTaskDAO().update(exportTaskBO.getRelativeTask());
					}

					// Runs for every non-empty path id, rewritten or not.
					makeDirNode(pathId,pathName,pathAlias);
				}
			}
		}
	}

	/**
	 * Ensures a catalog node with id nodeId exists by walking nodePathName down from the root
	 * elements, creating missing folders, then the final node; it returns at once if the node
	 * already exists.
	 */
	private void makeDirNode(String nodeId,String nodePathName,String nodePathAlias){
		ICatalogElement el = catalogTreeModule.getCatalogElementById(nodeId);
		if(el != null )
			return;

		nodePathAlias = (StringUtil.isNullOrEmpty(nodePathAlias)?nodePathName:nodePathAlias);
		// split drops trailing empty strings, so reports/daily/ gives two segments; if alias and
		// name segment counts differ, the names serve for both.
		String[] namePaths = nodePathName.split("/");
		String[] aliasPaths = nodePathAlias.split("/");
		if(aliasPaths.length != namePaths.length){
			aliasPaths = namePaths;
		}

		//get root element or dir(first of pathName);
		List<? extends ICatalogElement> elements = catalogTreeModule.getRootElements();
		ICatalogElement parent = null;
		int len = namePaths.length;
		// All segments but the last are folders, matched by exact name among the current level's
		// elements, first match winning.
		for(int i=0; i<len-1; i++){
			boolean found = false;
			String path= namePaths[i];
			for(ICatalogElement element:elements){
				if(element.getName().equals(path)){
					found = true;
					parent = element;
					elements = catalogTreeModule.getAllChildren(element.getId());
					break;
				}
			}
			// Only a missing first segment stops the walk, leaving parent null so nothing is
			// created; a later missing segment becomes a new folder under the last one found or
			// made.
			if(parent == null){
				break;//the root dir of the path was not found
			}
			if(!found){
				parent = catalogTreeModule.createFolder(parent.getId(), path, aliasPaths[i], "", null,
						false);
				elements = catalogTreeModule.getAllChildren(parent.getId());
			}
		}

		// A single segment or no root match creates nothing. Otherwise the last segment becomes a
		// resource node with nodeId, passed the parent's type: for root/sub/leaf/ with root
		// present, sub is found or created and leaf is added under it.
		if(len>1 && parent!=null){
			final String id= nodeId;
			final String name = namePaths[len-1];
			final String alias = aliasPaths[len-1];
			catalogTreeModule.createResourceNode(parent.getId(),
					new IResource(){
						public String getAlias() {return alias;}
						public String getDesc() { return null; }
						public String getId() {	return id;}
						public String getName() {return name; }
					}
					,parent.getType(),10000);
		}

	}
}
