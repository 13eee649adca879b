/*
 * DAO for Schedule rows that runs the entity's named queries, built on the schedule task module's
 * DAO module.
 */
package bof.scheduletask.repository;

import bof.repository.AbstractDAO;
import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleTaskModule;

import java.util.List;

public class ScheduleDAO extends AbstractDAO<Schedule, String> {

	protected ScheduleDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}

	public List<Schedule> searchAllNeedInitSchedule() {
		// DEACTIVE and HANG fill the two exclusions, so the result is every schedule in any other
		// status.
		return findByNamedQuery("Schedule.getInit", new Object[] { ScheduleStatus.DEACTIVE, ScheduleStatus.HANG });
	}
	
	public List<Schedule> findAllOrderByStatus(){
		return findByNamedQuery("Schedule.getAllOrderByStatus", new Object[] { });
	}
}
