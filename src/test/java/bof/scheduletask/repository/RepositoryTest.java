/*
 * Saves rows straight through the module's DAOs and checks the named queries on them: a task's
 * last run within a schedule, task logs by part of the task name and by schedule log, deletion
 * between two times, the schedules to load at start-up, and schedule logs by type. Each test
 * commits through the module after its writes, so the queries see the rows, and commits again at
 * its end.
 */
package bof.scheduletask.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bof.scheduletask.HostTestSupport;
import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.ScheduleType;
import bof.scheduletask.TaskType;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The module's DAOs and named queries on the tables that its upgrade tasks create.
 */
public class RepositoryTest extends HostTestSupport {

	/**
	 * Saves a task log in schedule s1 that ends one second after it begins, with detail
	 * "name@begin" so that each row can be told apart; the task id is "task-" plus the name.
	 */
	private static TaskLog taskLog(String taskName, String scheduleLogId, long begin) {
		TaskLog log = new TaskLog();
		log.setId(bof.util.UUIDGenerator.generate());
		log.setTaskId("task-" + taskName);
		log.setTaskName(taskName);
		log.setTaskType(TaskType.SELFDEFINE);
		log.setScheduleId("s1");
		log.setScheduleLogId(scheduleLogId);
		log.setBeginTime(new Date(begin));
		log.setEndTime(new Date(begin + 1000));
		log.setDetail(taskName + "@" + begin);
		ScheduleTaskDAOFactory.getTaskLogDAO().save(log);
		return log;
	}

	private static void commit() {
		ScheduleTaskModule.getInstance().doCommit();
	}

	@Test
	public void taskLogQueries() {
		TaskLogDAO dao = ScheduleTaskDAOFactory.getTaskLogDAO();
		taskLog("daily", "L1", 1000000L);
		taskLog("daily", "L2", 5000000L);
		taskLog("weekly report", "L2", 9000000L);
		commit();

		// Of the two daily logs in s1, the one that began at 5000000 is the latest.
		assertEquals("daily@5000000", dao.getLastRunInfo("task-daily", "s1").getDetail());
		assertNull(dao.getLastRunInfo("task-daily", "other"));
		// "ekly" is found inside "weekly report", but only among the logs of L2.
		assertEquals(1, dao.getByTaskNameAndScheduleLogId("ekly", "L2").size());
		assertEquals(0, dao.getByTaskNameAndScheduleLogId("ekly", "L1").size());

		// Both ends of the range are included; nothing outside it goes.
		assertEquals(2, dao.deleteBetween(new Date(1000000L), new Date(5000000L)));
		commit();
		// Only the weekly log, which begins at 9000000, is left under L2.
		List<TaskLog> left = dao.getByScheduleLogId("L2");
		assertEquals(1, left.size());
		assertEquals("weekly report", left.get(0).getTaskName());
		commit();
	}

	private static Schedule schedule(String id, ScheduleStatus status) {
		// Saves a time schedule with the given id and status and fixed values in its other fields.
		Schedule s = new Schedule();
		s.setId(id);
		s.setName(id);
		s.setTaskids("");
		s.setRetryinterval(new Date(0));
		s.setStatus(status);
		s.setType(ScheduleType.TIME);
		s.setDefineXml("<schedule/>");
		s.setCreatuserauth("1");
		s.setCreatusername("admin");
		ScheduleTaskDAOFactory.getScheduleDAO().save(s);
		return s;
	}

	@Test
	public void schedulesToLoadLeaveOutDeactiveAndHang() {
		// Saves one schedule per status, so the query must drop exactly the DEACTIVE and HANG
		// ones.
		for (ScheduleStatus status : ScheduleStatus.values())
			schedule("init-" + status, status);
		commit();
		List<Schedule> loaded = ScheduleTaskDAOFactory.getScheduleDAO().searchAllNeedInitSchedule();
		assertEquals(ScheduleStatus.values().length - 2, loaded.size());
		for (Schedule s : loaded) {
			if (s.getStatus() == ScheduleStatus.DEACTIVE || s.getStatus() == ScheduleStatus.HANG)
				throw new AssertionError(s.getId());
		}
		commit();
	}

	/**
	 * Saves a log of schedule s2 with the given type, used as its detail too, at the given time.
	 */
	private static void scheduleLog(String type, long time) {
		ScheduleLog log = new ScheduleLog();
		log.setId(bof.util.UUIDGenerator.generate());
		log.setScheduleId("s2");
		log.setScheduleName("log schedule");
		log.setScheduleType(ScheduleType.TIME);
		log.setType(type);
		log.setRunStatus(ScheduleStatus.SUCCESS);
		log.setDetail(type);
		log.setUserName("admin");
		log.setTime(new Date(time));
		ScheduleTaskDAOFactory.getScheduleLogDAO().save(log);
	}

	@Test
	public void scheduleLogsByTypeOrAll() {
		scheduleLog("执行", 2000000L);
		scheduleLog("激活", 3000000L);
		scheduleLog("执行", 4000000L);
		commit();
		ScheduleLogDAO dao = ScheduleTaskDAOFactory.getScheduleLogDAO();
		Date start = new Date(0), end = new Date(10000000L);
		// "全部" takes every type, newest first, so the execution log at 4000000 leads.
		List<ScheduleLog> all = dao.getByTypeScheduleType("全部", ScheduleType.TIME, start, end);
		assertEquals(3, all.size());
		assertEquals(4000000L, all.get(0).getTime().getTime());
		assertEquals(2, dao.getByTypeScheduleType("执行", ScheduleType.TIME, start, end).size());
		// The activation log at exactly 3000000 is counted, so the end time is included.
		assertEquals(1, dao.getByTypeScheduleType("激活", ScheduleType.TIME, start, new Date(3000000L)).size());
		commit();
	}
}
