/*
 * A typed, named task whose execute returns an Object, carrying run-time info and context maps.
 */
package bof.scheduletask;

import java.util.Map;

public interface ITask {
	
	TaskType getType();
	
	String getTaskName();
	
	Object execute();
	
	Map getRunTimeInfo();
	
	void setRunTimeInfo(Map rtInfo);
	
	Map getContext();
	void setContext(Map context);

	String getId();
	String getName();
	String getAlias();
	String getDesc();

}
