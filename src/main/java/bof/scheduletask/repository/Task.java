/*
 * Persistent record of one stored task, mapped by Hibernate onto table t_task through annotations
 * on its getters, so Hibernate uses property access for every column here. The entity is kept out
 * of the second-level cache.
 */
package bof.scheduletask.repository;

import bof.repository.IEditableResource;
import bof.scheduletask.TaskType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * A stored task; the define XML holds its script and parameters.
 */
@Entity
@Table(name = "t_task")
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class Task implements IEditableResource, Serializable {

	/**
	 * Fixed, so serialized instances stay readable across recompiles as long as the fields remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key in c_taskid. No generator is declared, so the caller must set the id before the
	 * task is saved.
	 */
	private String id;
	private String name;
	private String alias;
	private String desc;
	private TaskType type;
	private String defineXml;

	@Id
	@Column(name = "c_taskid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Only the name is mapped as non-nullable; the other columns here accept null.
	 */
	@Column(name = "c_name", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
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

	// Stored as the TaskType constant name.
	@Column(name = "c_type")
	@org.hibernate.annotations.Type(
			type = "org.hibernate.type.EnumType",
			parameters = {
					@org.hibernate.annotations.Parameter(
							name  = "enumClass",
							value = "bof.scheduletask.TaskType"),
					@org.hibernate.annotations.Parameter(
							name = "type",
							value = "12")
			}
			)
	public TaskType getType() {
		return type;
	}

	public void setType(TaskType type) {
		this.type = type;
	}

	/**
	 * The whole define XML goes into the single column c_detail through the custom StringClobType,
	 * not a plain string column.
	 */
	@Column(name = "c_detail")
	@Type(type = "bof.repository.StringClobType")
	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}

}
