/*
 * Wraps a persisted Schedule record as a business object that subclasses extend with their own
 * timing settings. Subclasses turn those settings to and from XML through parseXml and toXml, and
 * the base class stores that XML and a comma-separated list of task ids on the record. Tasks are
 * loaded through TaskFactory into alltask, and getRelativeSchedule writes the XML and the ids of
 * the loaded tasks back onto the record before it is saved. Most setters change only the record in
 * memory, while setStatus also saves it.
 */
package bof.scheduletask.schedule;

import bof.net.sf.json.JSONObject;
import bof.repository.IResource;
import bof.scheduletask.ISchedule;
import bof.scheduletask.ITask;
import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.repository.Schedule;
import bof.scheduletask.task.TaskBO;
import bof.scheduletask.task.TaskFactory;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * 
 * @see ScheduleFactory
 * 
 */
public abstract class ScheduleBO implements ISchedule,IResource {
	/**
	 * The stored record that nearly every getter and setter here reads or writes.
	 */
	protected Schedule schedule = null;
	/**
	 * Tasks loaded from an id string by loadAllTask; ids that fail to load are left out.
	 */
	protected List<TaskBO> alltask = new ArrayList<TaskBO>();
	/**
	 * Filled by makeContext, so it must be set first, either by setContext or by a subclass.
	 */
	protected Map context;
	private Map runTimeInfo;
	
	protected static final String ROOT_ELEMENT_NAME = "schedule";
	protected static final String BODY_ELEMENT_NAME = "body";
	protected static final String PARAMS_ELEMENT_NAME = "parameters";

	/**
	 * 现在必须由taskfactory获得，然后初始化
	 * 
	 */
	private boolean tasksInited = false;

	/**
	 * 从db装载，不应该在外部使用，通过factory调用
	 * 
	 * @param schedule
	 */
	public ScheduleBO(Schedule schedule) {
		this.schedule = schedule;
		Document doc = XmlUtility.parse(schedule.getDefineXml());
		// parseXml runs inside this constructor, before any subclass field initializers, so a
		// subclass must not give initializers to fields that parseXml sets.
		parseXml(doc);
	}

	/**
	 * 构建一个被管理的对象
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 */
	public ScheduleBO(String name, String alias, String desc) {
		this.schedule = new Schedule();
		// A new record gets a fresh id, starts DEACTIVE and takes its type from the subclass's
		// getType.
		this.setId(UUIDGenerator.generate());
		this.setName(name);
		this.setAlias(alias);
		this.setDesc(desc);
		this.schedule.setStatus(ScheduleStatus.DEACTIVE);
		this.schedule.setType(this.getType());
	}
	
	public ScheduleBO(JSONObject jsonObj){
		// Only an empty record is created here; the subclass constructor fills in every field.
		this.schedule = new Schedule();
	}

	/**
	 * 转换xml文档
	 */
	protected abstract void parseXml(Document xmldoc);

	protected abstract Document toXml();

	public Schedule getRelativeSchedule() {
		// Tasks are loaded from the stored ids only if nothing has loaded them yet.
		if (!tasksInited) {
			this.loadAllTask(schedule.getTaskids());
		}
		this.schedule.setDefineXml(XmlUtility.save(this.toXml()));
		StringBuilder sb = new StringBuilder();
		// Joins the ids of the loaded tasks; tasks with ids a and c give "a,c".
		for (int i = 0; i < alltask.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(alltask.get(i).getRelativeTask().getId());
		}
		schedule.setTaskids(sb.toString());

		return schedule;
	}

	/**
	 * 保存db
	 */
	public String saveDBAndFlush() {
		// Going through getRelativeSchedule refreshes the XML and the task ids before the save.
		ScheduleTaskModule.getInstance().getDaoModule()
				.save(this.getRelativeSchedule());
		return schedule.getId();
	}

	public void setStatus(ScheduleStatus newStatus) {
		this.schedule.setStatus(newStatus);
		// Unlike the other setters, a status change is saved at once.
		this.saveDBAndFlush();
	}

	public void setDesc(String desc) {
		this.schedule.setDesc(desc);
	}

	public void setAlias(String alias) {
		this.schedule.setAlias(alias);
	}

	public void setName(String name) {
		this.schedule.setName(name);
	}

	public void setId(String id) {
		this.schedule.setId(id);
	}

	public String getId() {
		return this.schedule.getId();
	}

	private void loadAllTask(String taskids) {
		this.alltask.clear();
		// With "a,b,c" where b fails to load, the exception is ignored and alltask holds only a
		// and c.
		String[] idlist = taskids.split(",");
		for (int i = 0; i < idlist.length; i++) {
			TaskBO temptask = null;
			try {
				temptask = TaskFactory.load(idlist[i]);
			} catch (Exception e) {
				// 忽略没有的task
			} finally {
				if (temptask != null)
					this.alltask.add(temptask);
			}
		}
		if (!tasksInited)
			tasksInited = true;
	}

	public ScheduleStatus getStatus() {
		return schedule.getStatus();
	}

	public List<ITask> getAlltask() {
		// Reloads from the stored id string on every call, so the result reflects that string
		// rather than whatever setAlltask or setTaskids last placed in alltask.
		this.loadAllTask(schedule.getTaskids());
		List<ITask> result = new ArrayList<ITask>();

		result.addAll(this.alltask);
		return result;
	}

	public ITask getTask() {
		// Throws IndexOutOfBoundsException when no task loads.
		return this.getAlltask().get(0);
	}

	public String getScheduleName() {
		if (StringUtil.isNullOrEmpty(schedule.getAlias())) {
			return schedule.getName();
		} else {
			return schedule.getAlias();
		}
	}

	public String getTaskids() {
		return this.schedule.getTaskids();
	}

	public void setTaskids(String ids) {
		// The stored id string is left unchanged here; getRelativeSchedule later rewrites it from
		// the loaded tasks.
		this.loadAllTask(ids);
	}

	public void setAlltask(List<TaskBO> alltask) {
		this.alltask = alltask;
	}

	public String getUsername() {
		return this.schedule.getUsername();
	}

	public void setUsername(String username) {
		this.schedule.setUsername(username);
	}

	public String getUserpwd() {
		return this.schedule.getUserpwd();
	}

	public void setUserpwd(String userpwd) {
		this.schedule.setUserpwd(userpwd);
	}

	public int getRetrycount() {
		return this.schedule.getRetrycount();
	}

	public void setRetrycount(int retrycount) {
		this.schedule.setRetrycount(retrycount);
	}

	public Date getRetryinterval() {
		return this.schedule.getRetryinterval();
	}

	public void setRetryinterval(Date retryinterval) {
		this.schedule.setRetryinterval(retryinterval);
	}

	public boolean isCreatuserauth() {
		// The flag is stored as the string "1" for true and "0" for false.
		return this.schedule.getCreatuserauth().equals("1");
	}

	public void setCreatuserauth(boolean creatuserauth) {
		if (creatuserauth) {
			this.schedule.setCreatuserauth("1");
		} else {
			this.schedule.setCreatuserauth("0");
		}
	}

	public String getCreatusername() {
		return this.schedule.getCreatusername();
	}

	public void setCreatusername(String creatusername) {
		this.schedule.setCreatusername(creatusername);
	}

	public Map getContext() {
		return context;
	}

	public void setContext(Map context) {
		this.context = context;
	}

	/**
	 * 从bo自身填充map
	 */
	public void makeContext() {

		// Copies the user credentials, creator and schedule name from the record, plus the
		// module-wide admin password and server URL; creatUserAuth goes in as a Boolean.
		this.context.put("userName", this.getUsername());
		this.context.put("userPwd", this.getUserpwd());
		this.context.put("creatUserName", this.getCreatusername());
		this.context.put("creatUserAuth", this.isCreatuserauth());
		this.context.put("scheduleAdminPassword", ScheduleTaskModule.getInstance().getScheduleAdminPassword());
		this.context.put("server", ScheduleTaskModule.getInstance().getBiofficeUrl());
		this.context.put("scheduleName", this.getName());
	}

	public String getAlias() {
		return this.schedule.getAlias();
	}

	public String getDesc() {
		return this.schedule.getDesc();
	}

	public String getName() {
		return this.schedule.getName();
	}

	public Map getRunTimeInfo() {
		return runTimeInfo;
	}

	public void setRunTimeInfo(Map info) {
		this.runTimeInfo = info;
	}

}
