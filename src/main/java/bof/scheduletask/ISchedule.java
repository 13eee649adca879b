/*
 * A schedule with its status, type, names and description, its tasks, and two replaceable maps of
 * run-time info and context.
 */
package bof.scheduletask;

import java.util.List;
import java.util.Map;

public interface ISchedule {
	
	ScheduleStatus getStatus();
	void setStatus(ScheduleStatus scheduleStatus);

	ScheduleType getType();
	String getScheduleName();
	List<ITask> getAlltask();
	ITask getTask();
	Map getRunTimeInfo();
	void setRunTimeInfo(Map rtinfo);
	
	Map getContext();
	void setContext(Map context);

	String getId();
	String getName();
	String getAlias();
	String getDesc();
	
}
