/*
 * Persistent record of one task's execution within one schedule run, mapped to t_tasklog and kept
 * out of the second-level cache. Each row ties the task (id, name and type) both to the schedule
 * definition through scheduleId and to the particular run through scheduleLogId, with begin and
 * end times and a free-text detail. The named queries read rows back by run, or by task and
 * schedule, and bulk-delete them. HQL bulk deletes go straight to the database, so TaskLog objects
 * already loaded in a session are not changed by them.
 */
package bof.scheduletask.repository;

import bof.scheduletask.TaskType;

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

/**
 * One task's run inside one schedule run. Named queries take positional parameters in the order
 * of their placeholders.
 */
@Entity
@Table(name = "t_tasklog")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@NamedQueries({
		// Rows come newest first by beginTime, so the first result is the latest run of this task
		// under this schedule. The parameters are task id, then schedule id.
		@NamedQuery(name = "TaskLog.getLastRunInfo", query = "from TaskLog l where l.taskId = ? and l.scheduleId = ? order by l.beginTime desc"),
		@NamedQuery(name = "TaskLog.clear", query = "delete from TaskLog"),
		// Both ends of the range are inclusive.
		@NamedQuery(name = "TaskLog.deleteBetween", query = "delete from TaskLog l where l.beginTime >= ? and l.beginTime <= ?"),
		@NamedQuery(name = "TaskLog.getByScheduleLogId", query = "from TaskLog l where l.scheduleLogId = ? order by l.beginTime"),
		@NamedQuery(name = "TaskLog.getByTaskNameAndScheduleLogId", query = "from TaskLog l where l.taskName like ? and l.scheduleLogId = ?")
})
public class TaskLog implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String taskId;
	// getByTaskNameAndScheduleLogId matches this with LIKE, so a % or _ in the argument acts as a
	// wildcard.
	private String taskName;
	private TaskType taskType;
	private String scheduleId;
	// Identifies the run rather than the schedule; getByScheduleLogId uses it to list a run's task
	// logs in start order.
	private String scheduleLogId;
	// Every ordering and the range delete work on this value, so a null here falls outside
	// deleteBetween.
	private Date beginTime;
	private Date endTime;
	private String detail;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_taskid")
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Column(name = "c_taskname")
	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	// Same enum mapping as the type column of Task, so both tables store task types in one form.
	@Column(name = "c_tasktype")
	@org.hibernate.annotations.Type(type = "org.hibernate.type.EnumType", parameters = {
			@org.hibernate.annotations.Parameter(name = "enumClass", value = "bof.scheduletask.TaskType"),
			@org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	@Column(name = "c_scheduleid")
	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	@Column(name = "c_schedulelogid")
	public String getScheduleLogId() {
		return scheduleLogId;
	}

	public void setScheduleLogId(String scheduleLogId) {
		this.scheduleLogId = scheduleLogId;
	}

	@Column(name = "c_begintime")
	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	@Column(name = "c_endtime")
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	@Column(name = "c_detail")
	@Type(type = "bof.repository.StringClobType")
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
