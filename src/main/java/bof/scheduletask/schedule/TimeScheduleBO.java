/*
 * Time-based schedule whose settings are a TimeType, a start time and a cron string, kept in the
 * parameters element of the schedule XML. Loading from a record parses that XML in the superclass
 * constructor, then init fills defaults and maketime derives the start hour, start minute and
 * retry interval in minutes. The JSON constructor instead reads every field, derived values
 * included, straight from the object. toXml writes the same three parameters that parseXml reads,
 * so a saved record reloads with the same settings.
 */
package bof.scheduletask.schedule;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleType;
import bof.scheduletask.repository.Schedule;
import bof.util.JSONFields;
import bof.util.XmlUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.quartz.SchedulerContext;
import org.quartz.TriggerUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * xml schedule body parameters timetype (enum) cronstring (String) starttime
 * (long)
 * 
 * 
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "status", "retrycount", "creatuserauth", 
		"creatusername", "username", "userpwd", "timeType", "cron", "starthour", "startminute", 
		"retryintervalminute", "runTimeInfo", "startTime" })
public class TimeScheduleBO extends ScheduleBO {

	// These three have no initializers, so the values parseXml writes during the superclass
	// constructor are kept; an initializer would run afterwards and overwrite them.
	public TimeType timeType;
	public Date startTime;
	public String cronString;
	
	//以下冗余属性由开始时间和重试间隔推算
	private int starthour = 0;
	private int startminute = 0;
	private int retryintervalminute = 0;

	protected static final String PARAM_TIMETYPE_NAME = "timetype";
	protected static final String PARAM_STARTTIME_NAME = "starttime";
	protected static final String PARAM_CRON_NAME = "cronstring";

	/**
	 * 从查询中得到
	 * 
	 * @param schedule
	 */
	public TimeScheduleBO(Schedule schedule) {
		super(schedule);
		init();

		maketime();
	}

	/**
	 * 构造一个定时的对象
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 */
	public TimeScheduleBO(String name, String alias, String desc) {
		super(name, alias, desc);
		init();
	}
	
	// init() is not called here, so context stays null until it is set.
	public TimeScheduleBO(JSONObject jsonObj){
		super(jsonObj);
		this.setId(jsonObj.getString("id"));
		this.setName(jsonObj.getString("name"));
		this.setAlias(jsonObj.getString("alias"));
		this.setDesc(jsonObj.getString("desc"));
		// The status and timeType strings must match enum constant names exactly, or valueOf
		// throws.
		this.schedule.setStatus(ScheduleStatus.valueOf(jsonObj.getString("status")));
		this.schedule.setType(this.getType());
		this.setRetrycount(jsonObj.getInt("retrycount"));
		JSONArray tasks = jsonObj.getJSONArray("alltask");
		StringBuilder taskids=new StringBuilder();
		for(int i=0; i<tasks.length(); i++){
			if(i != 0){
				taskids.append(",");
			}
			// Each alltask entry is an object whose id is collected; ids a and c become "a,c".
			taskids.append(((JSONObject)tasks.get(i)).getString("id"));
		}
		this.schedule.setTaskids(taskids.toString());
		this.setCreatuserauth(jsonObj.getBoolean("creatuserauth"));
		this.setCreatusername(jsonObj.getString("creatusername"));
		this.setUsername(jsonObj.getString("username"));
		this.setUserpwd(jsonObj.getString("userpwd"));
		this.setTimeType(TimeType.valueOf(jsonObj.getString("timeType")));
		this.setCron(jsonObj.getString("cron"));
		// startTime arrives as a string of epoch milliseconds.
		this.setStartTime(new Date(Long.parseLong(jsonObj.getString("startTime"))));
		// These three are taken as given, not derived from startTime.
		this.starthour = jsonObj.getInt("starthour");
		this.startminute = jsonObj.getInt("startminute");
		this.retryintervalminute = jsonObj.getInt("retryintervalminute");
		// Rebuilds the interval as a time of day: 90 minutes gives minute 30 and hour 1, so 01:30
		// today, which maketime would read back as 90.
		this.setRetryinterval(TriggerUtils.getDateOf(0, retryintervalminute % 60, retryintervalminute / 60));
		JSONObject runTimeInfo = (JSONObject)jsonObj.get("runTimeInfo");
		HashMap<String,String> runTimeInfoMap=new HashMap<String, String>();
		// If runTimeInfo is absent the map stays empty; if only nextInfo is missing, the map holds
		// just lastInfo.
		try{
			runTimeInfoMap.put("lastInfo", runTimeInfo.getString("lastInfo"));
			runTimeInfoMap.put("nextInfo", runTimeInfo.getString("nextInfo"));
		}
		catch(Exception e){
			
		}
		
		this.setRunTimeInfo(runTimeInfoMap);
	}

	// Defaults apply only to fields still null: ONCE, the current time, an empty cron string and a
	// Quartz SchedulerContext as the context map.
	private void init() {
		if (timeType == null)
			timeType = TimeType.ONCE;
		if (startTime == null)
			startTime = new Date();
		if (cronString == null)
			cronString = "";
		if (context == null)
			context = new SchedulerContext();
	}

	private void maketime() {
		//这里需要两个值，第一次的时间，和后面retry的间隔时间，都算到分
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startTime);
		// Hour and minute of the start time, read in the default time zone.
		starthour = calendar.get(Calendar.HOUR_OF_DAY);
		startminute = calendar.get(Calendar.MINUTE);
		
		calendar.setTime(this.getRetryinterval());
		// Hours and minutes of the interval, e.g. 01:30 gives 90 and 00:45 gives 45; fields are read
		// in the default time zone.
		retryintervalminute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	public void setTimeType(TimeType timeType) {
		this.timeType = timeType;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setCron(String cronString) {
		this.cronString = cronString;
	}

	public TimeType getTimeType() {
		return timeType;
	}

	public Date getStartTime() {
		return startTime;
	}

	public String getCron() {
		return cronString;
	}

	@Override
	protected void parseXml(Document xmldoc) {
		// Takes the document's first child as the schedule root and the first match of each
		// parameter element.
		Element root = (Element) xmldoc.getFirstChild();
		Element paramsElem = (Element) root.getElementsByTagName(
				PARAMS_ELEMENT_NAME).item(0);

		Element timetypeElem = (Element) paramsElem.getElementsByTagName(
				PARAM_TIMETYPE_NAME).item(0);
		Element starttimeElem = (Element) paramsElem.getElementsByTagName(
				PARAM_STARTTIME_NAME).item(0);
		Element cronElem = (Element) paramsElem.getElementsByTagName(
				PARAM_CRON_NAME).item(0);
		this.timeType = TimeType.valueOf(timetypeElem.getTextContent());
		// starttime holds decimal epoch milliseconds, the form toXml writes.
		this.startTime = new Date(Long.parseLong(starttimeElem.getTextContent()));
		this.cronString = cronElem.getTextContent();
	}

	@Override
	protected Document toXml() {
		Document doc = XmlUtility.newDocument();

		Element root = doc.createElement(ROOT_ELEMENT_NAME);
		doc.appendChild(root);

		// The body element is written empty; only parameters carries data.
		Element bodyElem = doc.createElement(BODY_ELEMENT_NAME);
		Element paramsElem = doc.createElement(PARAMS_ELEMENT_NAME);
		root.appendChild(bodyElem);
		root.appendChild(paramsElem);

		Element timetypeElem = doc.createElement(PARAM_TIMETYPE_NAME);
		timetypeElem.appendChild(doc.createTextNode(timeType.toString()));

		Element starttimeElem = doc.createElement(PARAM_STARTTIME_NAME);
		starttimeElem.appendChild(doc.createTextNode(Long.toString(startTime.getTime())));

		Element cronElem = doc.createElement(PARAM_CRON_NAME);
		cronElem.appendChild(doc.createTextNode(cronString));

		paramsElem.appendChild(timetypeElem);
		paramsElem.appendChild(starttimeElem);
		paramsElem.appendChild(cronElem);

		return doc;
	}

	@Override
	public ScheduleType getType() {
		return ScheduleType.TIME;
	}

	public int getStarthour() {
		return starthour;
	}

	public int getStartminute() {
		return startminute;
	}

	public int getRetryintervalminute() {
		return retryintervalminute;
	}
}
