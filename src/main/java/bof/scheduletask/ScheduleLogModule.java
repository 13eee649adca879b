/*
 * Writes schedule and task log records through the DAOs from ScheduleTaskDAOFactory, and deletes
 * them by time range; one shared instance comes from getInstance. addOperationLog makes a fresh
 * UUID and hands off to addScheduleExecuteLog, which takes its id from the caller so the same id
 * can be passed to addTaskExecuteLog as scheduleLogId, tying task logs to a schedule log. Both
 * delete methods parse their bounds alike and differ only in the DAO they call.
 */
package bof.scheduletask;

import bof.framework.IModule;
import bof.scheduletask.repository.ScheduleLog;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.repository.TaskLog;
import bof.scheduletask.schedule.ScheduleBO;
import bof.util.UUIDGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 *    调度任务日志信息管理模块
 *
 */

public class ScheduleLogModule implements IModule {
	
	private static final Logger commonLog = Logger.getLogger(ScheduleLogModule.class);
	
	private static ScheduleLogModule scheduleLogModule = new ScheduleLogModule();
	
	public static ScheduleLogModule getInstance(){
		return scheduleLogModule;
	}
	
	protected ScheduleLogModule() {
		
	}

	public void activate() {
		
	}
	
	public void addOperationLog(ScheduleBO scheduleBO,String userName,String type,ScheduleStatus runStatus,String detail,Date datetime){
		String logId = UUIDGenerator.generate();
		addScheduleExecuteLog(logId,scheduleBO,userName,type,runStatus,detail,datetime);
	}
	
	public void addScheduleExecuteLog(String logId,ScheduleBO scheduleBO,String userName,String type,ScheduleStatus runStatus,String detail,Date datetime){
		ScheduleLog scheduleLog = new ScheduleLog();
		// A null detail fails here with NullPointerException; an empty one is stored as a single
		// space.
		if(detail.equals("")){
			detail=" ";
		}
		scheduleLog.setId(logId);
		scheduleLog.setScheduleId(scheduleBO.getId());
		scheduleLog.setScheduleName(scheduleBO.getScheduleName());
		scheduleLog.setScheduleType(scheduleBO.getType());
		scheduleLog.setTime(datetime);
		scheduleLog.setType(type);
		scheduleLog.setRunStatus(runStatus);
		// replaceAll takes a regex, but ]]> has no special meaning there, so every literal ]]>,
		// the XML CDATA end marker, becomes the text shown.
		scheduleLog.setDetail(detail.replaceAll("]]>", "be replaced"));
		scheduleLog.setUserName(userName);
		ScheduleTaskDAOFactory.getScheduleLogDAO().save(scheduleLog);
	}
	
	public void addTaskExecuteLog(ITask task,String scheduleId,String scheduleLogId,Date beginTime,Date endTime,String detail){
		TaskLog taskLog = new TaskLog();
		if(detail.equals("")){
			detail =" ";
		}
		taskLog.setId(UUIDGenerator.generate());
		taskLog.setTaskId(task.getId());
		// The log keeps the task's alias, not its name.
		taskLog.setTaskName(task.getAlias());
		taskLog.setTaskType(task.getType());
		taskLog.setScheduleId(scheduleId);
		taskLog.setScheduleLogId(scheduleLogId);
		taskLog.setBeginTime(beginTime);
		taskLog.setEndTime(endTime);
		taskLog.setDetail(detail.replaceAll("]]>", "be replaced"));
		ScheduleTaskDAOFactory.getTaskLogDAO().save(taskLog);
	}
	
	public int deleteTaskExecuteLog(String start, String end){
		try{			
			// SimpleDateFormat parses leniently by default, so out-of-range fields roll over
			// instead of failing; on a parse error the error is logged and -1 returned, otherwise
			// whatever the DAO returns.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate = formatter.parse(start);
			Date endDate = formatter.parse(end);
			return ScheduleTaskDAOFactory.getTaskLogDAO().deleteBetween(startDate,endDate);
		}catch (ParseException e) {
			commonLog.error(e.getMessage(), e);
		}
		return -1;
	}
	
	public int delete(String start, String end){
		try{			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate = formatter.parse(start);
			Date endDate = formatter.parse(end);
			return ScheduleTaskDAOFactory.getScheduleLogDAO().delete(startDate,endDate);
		}catch (ParseException e) {
			commonLog.error(e.getMessage(), e);
		}
		return -1;
	}
	
}
