/*
 * Creates, updates and looks up schedules and tasks for the schedule-task module through one
 * shared instance. Each write method builds or loads a business object and copies the given fields
 * onto it. It then saves the object's relative schedule or task through the module's DAO module,
 * creates or updates its catalog-tree node, and calls doCommit last. Lookups either go through
 * ScheduleFactory and TaskFactory, or load raw records from ScheduleTaskDAOFactory and wrap them
 * by type.
 */
package bof.scheduletask.repository;

import bof.BOFException;
import bof.framework.IModule;
import bof.scheduletask.ITask;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.ScheduleType;
import bof.scheduletask.TaskType;
import bof.scheduletask.schedule.ScheduleBO;
import bof.scheduletask.schedule.ScheduleFactory;
import bof.scheduletask.schedule.TimeScheduleBO;
import bof.scheduletask.schedule.TimeType;
import bof.scheduletask.task.ExportReportTaskBO;
import bof.scheduletask.task.FillDataTaskBO;
import bof.scheduletask.task.SelfDefineTaskBO;
import bof.scheduletask.task.TaskBO;
import bof.scheduletask.task.TaskFactory;
import bof.util.StringUtil;

import java.util.Date;
import java.util.List;

import org.quartz.TriggerUtils;

public class ScheduleTaskStorageService implements IModule {
	/**
	 * Single shared instance, created on the first getInstance call and returned on every later
	 * one.
	 */
	private static ScheduleTaskStorageService instance = null;
	
	protected ScheduleTaskStorageService(){
	}
	
	public static ScheduleTaskStorageService getInstance(){
		if(instance == null){
			instance = new ScheduleTaskStorageService();
		}
		return instance;
	}
	
	/**
	 * Nothing needs setting up when the module is activated.
	 */
	@Override
	public void activate() {
		
	}

	/**
	 * 通过Id获取调度对象
	 * @param id
	 * @return
	 */
	public ScheduleBO getScheduleById(String id) {
		// Unlike addTaskToSchedule, a schedule that does not load is an error here rather than a
		// false result.
		ScheduleBO scheduleBO = ScheduleFactory.load(id);
		if (scheduleBO == null) {
			throw new BOFException(null);
		}
		return scheduleBO;
	}

	/**
	 * 在调度中添加任务
	 */
	public boolean addTaskToSchedule(String scheduleId, String taskId) {
		// Returns false without saving when either id does not load; otherwise it returns true,
		// including when the task was already listed.
		ScheduleBO scheduleBO = ScheduleFactory.load(scheduleId);
		TaskBO taskBO = TaskFactory.load(taskId);
		if (scheduleBO == null || taskBO == null) {
			return false;
		}
		// The comma split is used only to test membership; the new id is appended to the original
		// string, not to the split list.
		String taskids = scheduleBO.getTaskids();
		List<String> taskidList = StringUtil.split(taskids, ",");
		// An id already in the comma-separated list is not appended again, so nothing is saved for
		// duplicates.
		if (taskidList.contains(taskId) == false) {
			scheduleBO.setTaskids(taskids + "," + taskId);
			ScheduleTaskModule.getInstance().getDaoModule()
			.save(scheduleBO.getRelativeSchedule());
		}
		// The catalog call and the commit run on both paths, even when no save was made for an
		// already listed id.
		ScheduleTaskModule.getInstance().getCatalogTreeModule().addDocument(scheduleBO.getId());
		ScheduleTaskModule.getInstance().doCommit();
		return true;
	}

	public String creatTimeSchedule(String name, String alias, String desc,
			String taskids, boolean actived, String retrycount,
			String retryinterval, String startDate, String starthour, String startminute,
			String timetype, String cron, boolean creatuserauth,
			String creatusername, String username, String userpwd, String parentFolderId) {
		// Builds a new time schedule from form strings. Timetype must match a TimeType constant
		// name, or valueOf throws IllegalArgumentException. Retrycount, retryinterval, starthour
		// and startminute must all parse as integers. The saved schedule is placed in the catalog
		// under parentFolderId as a SCHEDULE node, and its new id is returned.
		TimeScheduleBO timeScheduleBO = new TimeScheduleBO(name, alias, desc);
		timeScheduleBO.setTaskids(taskids);
		
		TimeType timeType = TimeType.valueOf(timetype);
		Date startTime = makeStartTime(startDate, starthour, startminute, timeType);
		timeScheduleBO.setStartTime(startTime);
		
		timeScheduleBO.setTimeType(timeType);
		timeScheduleBO.setCron(cron);
		// The retry interval is given in minutes and stored as a time of day on the current date.
		// A value of 0 gives 00:00, 120 gives 02:00, 90 gives 01:30 and 45 gives 00:45. A non-numeric
		// value throws NumberFormatException.
		if(Integer.parseInt(retryinterval) == 0){
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, 0, 0));			
		}else if(Integer.parseInt(retryinterval) % 60 == 0){
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, 0, Integer.parseInt(retryinterval) / 60));
		}else{
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, Integer.parseInt(retryinterval) % 60, Integer.parseInt(retryinterval) / 60));
		}
		timeScheduleBO.setRetrycount(Integer.parseInt(retrycount));
		timeScheduleBO.setCreatuserauth(creatuserauth);
		timeScheduleBO.setCreatusername(creatusername);
		timeScheduleBO.setUsername(username);
		timeScheduleBO.setUserpwd(userpwd);
		
		ScheduleTaskModule.getInstance().getDaoModule()
		.save(timeScheduleBO.getRelativeSchedule());
		ScheduleTaskModule.getInstance().getCatalogTreeModule()
				.createResourceNode(parentFolderId, timeScheduleBO,
						"SCHEDULE");
		// The commit runs only after both the DAO save and the catalog node creation have been
		// made.
		ScheduleTaskModule.getInstance().doCommit();
		return timeScheduleBO.getId();
	}

	public String updateTimeSchedule(String id, String name, String alias,
			String desc, String taskids, boolean actived, String retrycount,
			String retryinterval, String startDate, String starthour, String startminute,
			String timetype, String cron, boolean creatuserauth,
			String creatusername, String username, String userpwd) {
		// The cast assumes the id belongs to a time schedule; a schedule of another kind fails
		// with ClassCastException.
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) ScheduleFactory
				.load(id);

		timeScheduleBO.setName(name);
		timeScheduleBO.setAlias(alias);
		timeScheduleBO.setDesc(desc);
		timeScheduleBO.setTaskids(taskids);

		TimeType timeType = TimeType.valueOf(timetype);
		Date startTime = makeStartTime(startDate, starthour, startminute, timeType);
		timeScheduleBO.setStartTime(startTime);
		
		timeScheduleBO.setTimeType(timeType);
		timeScheduleBO.setCron(cron);
		
		// Same minutes-to-time-of-day rule as on create: 0 gives 00:00, multiples of 60 become
		// whole hours, and anything else becomes hours and minutes.
		if(Integer.parseInt(retryinterval) == 0){
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, 0, 0));			
		}else if(Integer.parseInt(retryinterval) % 60 == 0){
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, 0, Integer.parseInt(retryinterval) / 60));
		}else{
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, Integer.parseInt(retryinterval) % 60, Integer.parseInt(retryinterval) / 60));
		}
		timeScheduleBO.setRetrycount(Integer.parseInt(retrycount));
		timeScheduleBO.setCreatuserauth(creatuserauth);
		timeScheduleBO.setCreatusername(creatusername);
		timeScheduleBO.setUsername(username);
		timeScheduleBO.setUserpwd(userpwd);

		ScheduleTaskModule.getInstance().getDaoModule()
				.save(timeScheduleBO.getRelativeSchedule());
		// Only alias and description are passed to the catalog element; the new name is saved on
		// the schedule record alone.
		ScheduleTaskModule.getInstance().getCatalogTreeModule()
				.updateCatalogElement(timeScheduleBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return timeScheduleBO.getId();
	}

	@SuppressWarnings("static-access")
	private Date makeStartTime(String startDate, String startHour, String startMinute, TimeType timeType){
		Date startTime = null;
		int minute = Integer.parseInt(startMinute);
		int hour = Integer.parseInt(startHour);
		if(TimeType.HOUR == timeType ||
				TimeType.DAY == timeType){
			if(startDate != null){
				// For input of the form "Y-M-D hh:mm", trimming and splitting on a space keep
				// "Y-M-D", which splits into three parts.
				String[] dates = startDate.trim().split(" ")[0].split("-");
				if (dates.length == 3) {
					int year = Integer.parseInt(dates[0]);
					int month = Integer.parseInt(dates[1]);
					int day = Integer.parseInt(dates[2]);
					startTime = TriggerUtils.getDateOf(0, minute, hour, day, month, year);
				}
			}
		}
		if(startTime == null){
			startTime = TriggerUtils.getDateOf(0, minute, hour);
		}
		return startTime;
	}

	public Object queryScheduleById(String id){
		// Loads the raw record through the DAO factory rather than ScheduleFactory. TIME records
		// come back wrapped as TimeScheduleBO and any other type as the bare Schedule, while an
		// unknown id throws BOFException.
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(id);
		if (schedule == null) {
			throw new BOFException(null);
		}
		if (schedule.getType() == ScheduleType.TIME) {
			return new TimeScheduleBO(schedule);
		}
		return schedule;
	}

	/**
	 * 获取任务。
	 * @param id
	 * @return
	 */
	public List<ITask> getAlltaskByScheduleId(String id){
		// Returns null when the schedule is not a time schedule or it yields no task list.
		// Otherwise each TaskBO in the list gets its last run info loaded for this schedule id
		// before the list is returned.
		List<ITask> result = null;
		Object schedule = queryScheduleById(id);
		if (schedule != null && schedule instanceof TimeScheduleBO) {
			result = ((TimeScheduleBO) schedule).getAlltask();
			if (result != null) {
				for (ITask task : result) {//查询上次执行记录
					if (task instanceof TaskBO) {
						((TaskBO) task).loadLastRunInfo(id);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 保存自定义任务。
	 * @return
	 */
	public String creatSelfDefineTask(String name, String alias,
			String desc, String script,String parentId) {
		SelfDefineTaskBO selfDefineTaskBO = new SelfDefineTaskBO(name,alias,desc);
		// Carriage returns are stripped so the stored script keeps only line feeds; a null script
		// throws NullPointerException.
		selfDefineTaskBO.setTemplateScript(script.replaceAll("\r", ""));
		ScheduleTaskModule.getInstance().getDaoModule().save(
				selfDefineTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule()
				.createResourceNode(parentId, selfDefineTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();
		return selfDefineTaskBO.getId();
	}

	/**
	 * 保存填报任务。
	 * @return
	 */
	public String createFillDataTask(String name, String alias,
			String desc, String dataSourceId, String schemas, String tableId,
			String parentId) {
		// Saves a new fill-data task with its data source, schema and table ids, adds a TASK node
		// under parentId, commits, and returns the new task's id.
		FillDataTaskBO fillDataTaskBO = new FillDataTaskBO(name, alias, desc);
		fillDataTaskBO.setDatasrcid(dataSourceId);
		fillDataTaskBO.setTableid(tableId);
		fillDataTaskBO.setSchema(schemas);
		ScheduleTaskModule.getInstance().getDaoModule().save(fillDataTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId, fillDataTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();
		return fillDataTaskBO.getId();
	}
	
	/**
	 * 更新填报任务
	 * @param id
	 * @param name
	 * @param alias
	 * @param desc
	 * @param dataSourceId
	 * @param schemas
	 * @param tableId
	 * @return
	 */
	public String updateFillDataTask(String id, String name, String alias,
			String desc, String dataSourceId, String schemas, String tableId) {
		// A missing id throws BOFException; a task of another type fails the cast with
		// ClassCastException.
		FillDataTaskBO fillDataTaskBO = (FillDataTaskBO) TaskFactory
				.load(id);
		if (fillDataTaskBO == null) {
			throw new BOFException(null);
		}
		fillDataTaskBO.setName(name);
		fillDataTaskBO.setAlias(alias);
		fillDataTaskBO.setDesc(desc);
		fillDataTaskBO.setTableid(tableId);
		fillDataTaskBO.setDatasrcid(dataSourceId);
		fillDataTaskBO.setSchema(schemas);
		ScheduleTaskModule.getInstance().getDaoModule()
				.save(fillDataTaskBO.getRelativeTask());
		// As with the other updates, the catalog element receives alias and desc only.
		ScheduleTaskModule.getInstance().getCatalogTreeModule()
				.updateCatalogElement(fillDataTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return fillDataTaskBO.getId();
	}

	/**
	 * 更新自定义任务
	 * @param id
	 * @param name
	 * @param alias
	 * @param desc
	 * @param script
	 * @return
	 */
	public String updateSelfDefineTask(String id, String name, String alias,
			String desc, String script) {
		// A missing id throws BOFException; a task that is not self-defined fails the cast with
		// ClassCastException.
		SelfDefineTaskBO selfDefineTaskBO =  (SelfDefineTaskBO) TaskFactory.load(id); 
		if (selfDefineTaskBO == null) {
			throw new BOFException(null);
		}
		selfDefineTaskBO.setName(name);
		selfDefineTaskBO.setAlias(alias);
		selfDefineTaskBO.setDesc(desc);
		// Same carriage-return stripping as on create, so edited scripts are stored the same way.
		selfDefineTaskBO.setTemplateScript(script.replaceAll("\r", ""));
		ScheduleTaskModule.getInstance().getDaoModule().save(
				selfDefineTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule()
				.updateCatalogElement(selfDefineTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return selfDefineTaskBO.getId();
	}

	public Object queryTaskById(String id){
		// Maps SELFDEFINE, FILLDATA and EXPORTREPORT records to their business objects. Any other
		// type is returned as the raw Task, so callers must check what they get back.
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(id);
		if (task == null) {
			throw new BOFException(null);
		}
		if (task.getType() == TaskType.SELFDEFINE) {
			return new SelfDefineTaskBO(task);
		}
		if (task.getType() == TaskType.FILLDATA) {
			return new FillDataTaskBO(task);
		}
		if (task.getType() == TaskType.EXPORTREPORT) {
			return new ExportReportTaskBO(task);
		}
		return task;
	}

	/**
	 * 保存导出报表任务。
	 * @return
	 */
	public String createExportReportTask(String name, String alias,
			String desc, String reportId, String exportType, String exportSetting,
			List<String> reportParamSetting, String sendType, String sendSetting,
			boolean everyParam, String parentId) {
		// Report id, export and send settings and the everyParam flag are stored as given. Only
		// reportParamSetting is converted, by changeParamSettingFormat, from the list into the
		// form held on the task.
		ExportReportTaskBO exportReportTaskBO = new ExportReportTaskBO(name, alias, desc);
		exportReportTaskBO.setReportId(reportId);
		exportReportTaskBO.setExportSetting(exportSetting);
		exportReportTaskBO.setEveryParam(everyParam);
		exportReportTaskBO.setExportType(exportType);
		exportReportTaskBO.setSendSetting(sendSetting);
		exportReportTaskBO.setSendType(sendType);
		exportReportTaskBO.setReportParamSetting(ExportReportTaskBO.changeParamSettingFormat(reportParamSetting));
		ScheduleTaskModule.getInstance().getDaoModule().save(exportReportTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId, exportReportTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();
		return exportReportTaskBO.getId();
	}

	/**
	 * 更新导出报表任务
	 * @return
	 */
	public String updateExportReportTask(String id, String name, String alias,
			String desc, String reportId, String exportType, String exportSetting,
			List<String> reportParamSetting, String sendType, String sendSetting,
			boolean everyParam) {
		// Every editable field is overwritten, including reportParamSetting, so callers must pass
		// the full set rather than only the changed values.
		ExportReportTaskBO exportReportTaskBO = (ExportReportTaskBO) TaskFactory.load(id);
		if (exportReportTaskBO == null) {
			throw new BOFException(null);
		}
		exportReportTaskBO.setName(name);
		exportReportTaskBO.setAlias(alias);
		exportReportTaskBO.setDesc(desc);
		exportReportTaskBO.setReportId(reportId);
		exportReportTaskBO.setExportSetting(exportSetting);
		exportReportTaskBO.setEveryParam(everyParam);
		exportReportTaskBO.setExportType(exportType);
		exportReportTaskBO.setSendSetting(sendSetting);
		exportReportTaskBO.setSendType(sendType);
		exportReportTaskBO.setReportParamSetting(ExportReportTaskBO.changeParamSettingFormat(reportParamSetting));
		ScheduleTaskModule.getInstance().getDaoModule()
				.save(exportReportTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule()
				.updateCatalogElement(exportReportTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return exportReportTaskBO.getId();
	}
}
