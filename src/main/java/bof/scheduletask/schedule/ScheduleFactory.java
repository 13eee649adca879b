/*
 * Builds schedule objects from stored Schedule records, either one by id or all that the DAO
 * reports as needing initialisation. Only records of type TIME become TimeScheduleBO; a null
 * record or any other type yields null, so loadAll's list can hold null entries.
 */
package bof.scheduletask.schedule;

import bof.scheduletask.ScheduleType;
import bof.scheduletask.repository.Schedule;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;

import java.util.ArrayList;
import java.util.List;

public class ScheduleFactory {
	
	/**
	 * 从dbid得到
	 * 
	 * @param scheduleId
	 * @return
	 */
	public static ScheduleBO load(String scheduleId) {

		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO()
				.load(scheduleId);

		return buildFromSchedule(schedule);
	}
	
	public static ScheduleBO buildFromSchedule(Schedule schedule) {
		ScheduleBO scheduleBO=null;
		if (schedule != null) {
			if (schedule.getType() == ScheduleType.TIME) {
				scheduleBO=new TimeScheduleBO(schedule);
			}
		}
		return scheduleBO;
	}

	public static List<ScheduleBO> loadAll() {
		List<ScheduleBO> result=new ArrayList<ScheduleBO>();
		
		List<Schedule> schedules=ScheduleTaskDAOFactory.getScheduleDAO().searchAllNeedInitSchedule();
		
		for(Schedule schedule: schedules){
			result.add(buildFromSchedule(schedule));
		}
		
		return result;
	}
}
