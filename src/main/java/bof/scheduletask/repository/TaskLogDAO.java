/*
 * Data access for task log records: it finds a task's last run within a schedule, lists logs for a
 * schedule run and bulk-deletes logs, all through named queries.
 */
package bof.scheduletask.repository;

import bof.repository.AbstractDAO;
import bof.scheduletask.ScheduleTaskModule;

import java.util.Date;
import java.util.List;

public class TaskLogDAO extends AbstractDAO<TaskLog,String>{

	protected TaskLogDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}
	
	public TaskLog getLastRunInfo(String taskId, String scheduleId){
		TaskLog result = null;
		// Asks the named query for at most one row and returns it, or null when none match.
		List<TaskLog> logs = findByNamedQueryLimit("TaskLog.getLastRunInfo", 1, taskId, scheduleId);
		if(logs != null && logs.size() > 0){
			result = logs.get(0);
		}
		return result;
	}
	
	public int clear(){
		return executeNamedQuery("TaskLog.clear");
	}
	
	public int deleteBetween(Date startDate, Date endDate){
		return executeNamedQuery("TaskLog.deleteBetween", startDate, endDate);
	}
	
	public List<TaskLog> getByScheduleLogId(String scheduleLogId){
		return findByNamedQuery("TaskLog.getByScheduleLogId", scheduleLogId);
	}
	
	public List<TaskLog> getByTaskNameAndScheduleLogId(String taskName, String scheduleLogId){
		// The task name is wrapped in % wildcards so it can match anywhere within the name.
		return findByNamedQuery("TaskLog.getByTaskNameAndScheduleLogId", "%"+taskName+"%", scheduleLogId);
	}
}
