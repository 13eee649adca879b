/*
 * Data access for Task records keyed by String id, using the module's DAO module.
 */
package bof.scheduletask.repository;

import bof.repository.AbstractDAO;
import bof.scheduletask.ScheduleTaskModule;

public class TaskDAO extends AbstractDAO<Task,String>{
	protected TaskDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}
}
