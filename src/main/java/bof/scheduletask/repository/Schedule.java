/*
 * Hibernate entity for one schedule row in t_schedule, mapped through its getters. It holds the
 * task id text and definition XML as clobs, retry settings, status and type enums, and login
 * credentials. Two named queries serve ScheduleDAO: one lists schedules whose status differs from
 * two bound values, the other lists all schedules sorted by status.
 */
package bof.scheduletask.repository;

import bof.repository.IEditableResource;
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
@Table(name = "t_schedule")
@Cache(usage=CacheConcurrencyStrategy.NONE)
@NamedQueries({
		// Both status parameters are positional, so a caller must bind exactly two ScheduleStatus
		// values; rows matching either one are left out.
		@NamedQuery(name="Schedule.getInit", query="from Schedule s where s.status <> ? and s.status <> ? "),
		@NamedQuery(name="Schedule.getAllOrderByStatus", query = "from Schedule s order by s.status")})
public class Schedule implements IEditableResource, Serializable {

	private static final long serialVersionUID = 1L;

	// The fields carry no annotations; with @Id on a getter, Hibernate uses property access and
	// reads and writes every column through the getters and setters below.
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String taskids;
	private int retrycount;
	private Date retryinterval;
	private ScheduleStatus status;
	private ScheduleType type;

	private String defineXml;
	private String creatuserauth;
	private String creatusername;
	private String username;
	private String userpwd;

	@Id
	@Column(name = "c_scheduleid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
		// Because Hibernate reads columns through this getter, a schedule saved with a null alias
		// gets its name written into c_alias; callers see null here only if name is also null.
		if(alias==null){
			return getName();
		}
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_taskids")
	@Type(type = "bof.repository.StringClobType")
	public String getTaskids() {
		return taskids;
	}

	public void setTaskids(String taskids) {
		this.taskids = taskids;
	}

	// Type parameter 12 is the JDBC VARCHAR code, so the enum is stored by its constant name, and
	// renaming a ScheduleStatus constant stops existing rows from loading.
	@Column(name = "c_status")
	@org.hibernate.annotations.Type(
			type = "org.hibernate.type.EnumType",
			parameters = {
					@org.hibernate.annotations.Parameter(
							name  = "enumClass",
							value = "bof.scheduletask.ScheduleStatus"),
					@org.hibernate.annotations.Parameter(
							name = "type",
							value = "12") 
			}
			)
	public ScheduleStatus getStatus() {
		return status;
	}

	public void setStatus(ScheduleStatus s) {
		this.status = s;
	}

	// Stored by constant name, in the same way as the status.
	@Column(name = "c_type")
	@org.hibernate.annotations.Type(
			type = "org.hibernate.type.EnumType",
			parameters = {
					@org.hibernate.annotations.Parameter(
							name  = "enumClass",
							value = "bof.scheduletask.ScheduleType"),
					@org.hibernate.annotations.Parameter(
							name = "type",
							value = "12") 
			}
			)
	public ScheduleType getType() {
		return type;
	}

	public void setType(ScheduleType t) {
		this.type = t;
	}

	@Column(name = "c_detail")
	@Type(type = "bof.repository.StringClobType")
	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}

	@Column(name = "c_username")
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Column(name = "c_userpwd")
	public String getUserpwd() {
		return userpwd;
	}

	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}

	// A primitive int, so an unset retry count is 0 rather than null.
	@Column(name = "c_retrycount")
	public int getRetrycount() {
		return retrycount;
	}

	public void setRetrycount(int retrycount) {
		this.retrycount = retrycount;
	}

	@Column(name = "c_reteyinterval")
	public Date getRetryinterval() {
		return retryinterval;
	}

	public void setRetryinterval(Date retryinterval) {
		this.retryinterval = retryinterval;
	}

	@Column(name = "c_creatuserauth")
	public String getCreatuserauth() {
		return creatuserauth;
	}

	public void setCreatuserauth(String creatuserauth) {
		this.creatuserauth = creatuserauth;
	}

	@Column(name = "c_creatusername")
	public String getCreatusername() {
		return creatusername;
	}

	public void setCreatusername(String creatusername) {
		this.creatusername = creatusername;
	}

}
