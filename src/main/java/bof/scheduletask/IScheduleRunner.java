/*
 * Per-schedule handlers for activate, deactivate, reactivate and run-now, plus setInfo.
 */
package bof.scheduletask;

public interface IScheduleRunner {

	void handleActivate(ISchedule schedule);

	void handleDeactivate(ISchedule schedule);

	void handleReactivate(ISchedule schedule);

	void handleRunNow(ISchedule schedule);

	void setInfo(ISchedule schedule);
	
}
