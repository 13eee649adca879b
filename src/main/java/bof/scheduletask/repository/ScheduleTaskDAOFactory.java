/*
 * Holds one shared instance of each schedule task DAO, created when the class initializes, so
 * every caller gets the same objects.
 */
package bof.scheduletask.repository;

public class ScheduleTaskDAOFactory{
	private ScheduleTaskDAOFactory(){}
	
	/**
	 * Creating these runs each DAO constructor, which reads the module's DAO module at that
	 * moment.
	 */
	private static final TaskDAO taskDAO = new TaskDAO();
	private static final ScheduleDAO scheduleDAO = new ScheduleDAO();
	private static final TaskLogDAO taskLogDAO = new TaskLogDAO();
	private static final ScheduleLogDAO scheduleLogDAO = new ScheduleLogDAO();


	
	public static TaskDAO getTaskDAO(){
		return taskDAO;
	}
	
	public static ScheduleDAO getScheduleDAO(){
		return scheduleDAO;
	}
	
	public static TaskLogDAO getTaskLogDAO(){
		return taskLogDAO;
	}
	
	public static ScheduleLogDAO getScheduleLogDAO(){
		return scheduleLogDAO;
	}
}
