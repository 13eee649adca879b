/*
 * Loads a task row by id through the task DAO and wraps it in the business object class that
 * matches its stored type.
 */
package bof.scheduletask.task;

import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.repository.Task;

public class TaskFactory {
	/**
	 * 根据任务id,从T_Task中读取该任务
	 * 
	 */
	public static TaskBO load(String taskid) {
		TaskBO taskBO = null;
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(taskid);
		if(task!=null){
			switch (task.getType()) {
			case SELFDEFINE:
				taskBO = new SelfDefineTaskBO(task);
				break;
			case FILLDATA:
				taskBO = new FillDataTaskBO(task);
				break;
			case EXPORTREPORT:
				taskBO = new ExportReportTaskBO(task);
				break;
			// Any other type, like a missing row, returns null.
			default:
				break;
		}
	}
		return taskBO;

}
}
