/*
 * DAO for ScheduleLog that binds the entity's named queries with arguments in the queries'
 * positional order. It passes 1000 as the limit for each list lookup and 1 for the last-run
 * lookup. The two lookups that filter by log type and schedule type choose between a query with a
 * log type condition and one without.
 */
package bof.scheduletask.repository;

import bof.repository.AbstractDAO;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.ScheduleType;

import java.util.Date;
import java.util.List;

public class ScheduleLogDAO extends AbstractDAO<ScheduleLog, String> {

	protected ScheduleLogDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}

	public List<ScheduleLog> getByPeriod(Date start, Date end) {
		return findByNamedQueryLimit("ScheduleLog.getByPeriod", 1000, start, end);
	}

	public List<ScheduleLog> getByType(String type, Date start, Date end) {
		return findByNamedQueryLimit("ScheduleLog.getByType", 1000, type, start, end);
	}

	public List<ScheduleLog> getByUserName(String userName, Date start, Date end) {
		return findByNamedQueryLimit("ScheduleLog.getByUserName", 1000, userName, start, end);
	}

	public List<ScheduleLog> getByUserNameType(String userName, String type, Date start, Date end) {
		return findByNamedQueryLimit("ScheduleLog.getByUserNameType", 1000, userName, type, start,
				end);
	}

	public List<ScheduleLog> getByScheduleType(ScheduleType scheduletype, Date start, Date end) {
		return findByNamedQueryLimit("ScheduleLog.getByScheduleType", 1000, scheduletype, start,
				end);
	}

	public List<ScheduleLog> getByTypeScheduleType(String type, ScheduleType scheduletype, Date start, Date end) {
		// "全部" means no filtering by log type
		if("全部".equals(type))
			return findByNamedQueryLimit("ScheduleLog.getByScheduleType", 1000, scheduletype, start,
					end);
		else
		return findByNamedQueryLimit("ScheduleLog.getByTypeScheduleType", 1000, type, scheduletype,
				start, end);
	}

	public ScheduleLog getLastRunInfo(String id) {
		ScheduleLog result = null;
		// Only entries whose type is one of the two given values count as runs. The query sorts
		// newest first, so the single row kept is the latest, and null comes back when the
		// schedule has none.
		List<ScheduleLog> infos = findByNamedQueryLimit("ScheduleLog.getLastInfo", 1, id, "执行", "重试");
		if (infos.size() != 0) {
			result = infos.get(0);
		}
		return result;
	}

	public int clear() {
		return executeNamedQuery("ScheduleLog.clear");
	}

	/**
	 * Rows stamped exactly at the given date are deleted as well.
	 */
	public int deleteBefore(Date date) {
		return executeNamedQuery("ScheduleLog.deleteBefore", date);
	}

	public int delete(Date start, Date end) {
		return executeNamedQuery("ScheduleLog.delete", start, end);
	}

	public List<ScheduleLog> getByTypeScheduleTypeScheduleName(String type, ScheduleType scheduletype, Date start,
			Date end, String scheduleName) {
		// "全部" means no filtering by log type
		if("全部".equals(type))
		return findByNamedQueryLimit("ScheduleLog.getByScheduleTypeScheduleName", 1000,
				scheduletype, start, end, "%" + scheduleName + "%");
		else
		return findByNamedQueryLimit("ScheduleLog.getByTypeScheduleTypeScheduleName", 1000, type,
				scheduletype, start, end, "%" + scheduleName + "%");
	}
}
