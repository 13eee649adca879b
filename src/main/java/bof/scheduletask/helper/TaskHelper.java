/*
 * Runs loaded tasks against a context map and returns each task's resulting context as a new map,
 * one map per id.
 */
package bof.scheduletask.helper;

import bof.scheduletask.task.TaskBO;
import bof.scheduletask.task.TaskFactory;

import java.util.HashMap;
import java.util.Map;

public class TaskHelper {
	private static TaskHelper _instance;

	private TaskHelper() {
	}

	public static TaskHelper getInstance() {
		if (_instance == null) {
			_instance = new TaskHelper();
		}
		return _instance;
	}

	@SuppressWarnings("rawtypes")
	public static Map executeTaskById(Map context, String taskId) {
		Map result = new HashMap();
		// An id that TaskFactory can't load yields a plain copy of the input context rather than
		// an error.
		TaskBO task = TaskFactory.load(taskId);
		if (task == null) {
			result.putAll(context);
		} else {
			task.setContext(context);
			task.execute();
			result.putAll(task.getContext());
		}
		return result;
	}

	@SuppressWarnings({ "rawtypes" })
	public static Map[] executeTaskByIds(Map context, String[] taskIds) {
		// A null id array gives null; an empty array gives an empty result array.
		if (taskIds == null) {
			return null;
		}
		int len = taskIds.length;
		Map[] result = new Map[len];
		for (int i = 0; i < taskIds.length; i++) {
			result[i] = executeTaskById(context, taskIds[i]);
		}
		return result;
	}
}
