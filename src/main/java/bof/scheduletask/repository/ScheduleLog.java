/*
 * Hibernate entity for one schedule log row in t_schedulelog, mapped through its getters. Each row
 * records who ran which schedule, a free-text log type, the schedule type, the run status, detail
 * text as a clob and a timestamp. Its named queries are bound positionally by ScheduleLogDAO. They
 * filter on inclusive time ranges combined with user, log type, schedule type or a name pattern.
 * They also delete by time and fetch a schedule's entries of two log types, newest first.
 */
package bof.scheduletask.repository;

import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "t_schedulelog")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@NamedQueries({
		// Every period filter uses >= and <=, so both the start and end timestamps are included; a
		// row stamped exactly at the end time matches.
		@NamedQuery(name = "ScheduleLog.getByPeriod", query = "from ScheduleLog l where l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.getByType", query = "from ScheduleLog l where l.type = ? and l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.getByUserName", query = "from ScheduleLog l where l.userName = ? and l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.getByUserNameType", query = "from ScheduleLog l where l.userName = ? and l.type = ? and l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.clear", query = "delete from ScheduleLog"),
		@NamedQuery(name = "ScheduleLog.deleteBefore", query = "delete from ScheduleLog where time <= ?"),
		@NamedQuery(name = "ScheduleLog.delete", query = "delete from ScheduleLog l where l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.getLastInfo", query = "from ScheduleLog l where l.scheduleId = ? and (l.type = ? or l.type = ?) order by l.time desc"),
		@NamedQuery(name = "ScheduleLog.getByScheduleType", query = "from ScheduleLog l where  l.scheduleType = ? and l.time >= ? and l.time <= ? order by l.time desc"),
		@NamedQuery(name = "ScheduleLog.getByTypeScheduleType", query = "from ScheduleLog l where l.type = ? and l.scheduleType = ? and l.time >= ? and l.time <= ? order by l.time desc"),
		@NamedQuery(name = "ScheduleLog.getByScheduleTypeScheduleName", query = "from ScheduleLog l where  l.scheduleType = ? and l.time >= ? and l.time <= ? and l.scheduleName like ? order by l.time desc"),
		@NamedQuery(name = "ScheduleLog.getByTypeScheduleTypeScheduleName", query = "from ScheduleLog l where l.type = ? and l.scheduleType = ? and l.time >= ? and l.time <= ? and l.scheduleName like ? order by l.time desc")

})
public class ScheduleLog implements Serializable {

	private static final long serialVersionUID = 1L;
	// Fields carry no annotations; Hibernate reads and writes each column through the annotated
	// getters.
	private String id;
	private String userName;
	private String scheduleId;
	private String scheduleName;
	// The log type is a plain string compared directly in the queries, unlike scheduleType and
	// runStatus, which are enums.
	private String type;
	private ScheduleType scheduleType;
	private ScheduleStatus runStatus;
	private String detail;
	private Date time;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_username")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "c_schedulename")
	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	// Parameter 12 is the JDBC VARCHAR code, so the schedule type is stored and matched by its
	// constant name.
	@Column(name = "c_scheduletype")
	@org.hibernate.annotations.Type(type = "org.hibernate.type.EnumType", parameters = {
			@org.hibernate.annotations.Parameter(name = "enumClass", value = "bof.scheduletask.ScheduleType"),
			@org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ScheduleType getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(ScheduleType scheduletype) {
		this.scheduleType = scheduletype;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_detail")
	@Type(type = "bof.repository.StringClobType")
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	@Column(name = "c_time")
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	@Column(name = "c_scheduleid")
	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	// Also stored by constant name; no named query here filters on it.
	@Column(name = "c_runstatus")
	@org.hibernate.annotations.Type(type = "org.hibernate.type.EnumType", parameters = {
			@org.hibernate.annotations.Parameter(name = "enumClass", value = "bof.scheduletask.ScheduleStatus"),
			@org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public ScheduleStatus getRunStatus() {
		return runStatus;
	}

	public void setRunStatus(ScheduleStatus runStatus) {
		this.runStatus = runStatus;
	}

}
