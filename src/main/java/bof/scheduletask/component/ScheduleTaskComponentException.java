/*
 * Checked exception that the schedule-task components raise, either with a message or wrapping a
 * cause.
 */
package bof.scheduletask.component;

public class ScheduleTaskComponentException extends Exception {

	private static final long serialVersionUID = 2958396042751701224L;

	public ScheduleTaskComponentException(String message) {
		super(message);
	}
	
	public ScheduleTaskComponentException(Exception e){
		super(e);
	}

}
