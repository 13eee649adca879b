/*
 * Operations for activating, deactivating, reactivating or immediately running schedules, listing
 * them, and initializing the agent.
 */
package bof.scheduletask;

import java.util.List;

/**
 * 代理访问各个IScheduleRunner的代理类
 *
 */
public interface IRunnerAgent {
	
	 void activateSchedule(ISchedule schedule);

	 void deactivateSchedule(ISchedule schedule);
	 
	 void reactivateSchedule(ISchedule schedule);

	 void runNow(ISchedule schedule);
	 
	 List<ISchedule> getScheduleList();
	 
	 void init();
	
}
