/*
 * Binds time-based schedules to one shared Quartz scheduler, created and started in the
 * constructor. Activation builds a cron trigger with a normal job, plus a stored retry job, all
 * keyed by the schedule id. Deactivation unschedules the trigger, interrupts running instances and
 * deletes both jobs, and reactivation runs the two in that order. Run-now fires a separate "_once"
 * job. Each outcome is written to the module's operation log and to the schedule's status, and
 * setInfo reports the last-run and next-run text.
 */
package bof.scheduletask.runner;

import bof.scheduletask.ISchedule;
import bof.scheduletask.IScheduleRunner;
import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.repository.Schedule;
import bof.scheduletask.repository.ScheduleLog;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.schedule.TimeScheduleBO;
import bof.scheduletask.schedule.TimeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 时间计划的运行器
 *
 */
public class TimeScheduleRunner implements IScheduleRunner {
	private static final Log log = LogFactory.getLog(TimeScheduleRunner.class);
	/**
	 * Shared by every handler below; all jobs and triggers for every schedule live in this one
	 * instance.
	 */
	private Scheduler quartzScheduler;
	public static final String NORMAL_GROUP = "TimeScheduleGroup";
	public static final String RETRY_GROUP = "RetryGroup";
	/**
	 * Indexed by the RUN_TYPE_* constants; the chosen entry is stored in each job's data map under
	 * KEY_RUN_TYPE.
	 */
	public static final String[] runTypes ={"once", "normal", "retry"};
	public static final int RUN_TYPE_ONCE = 0;
	public static final int RUN_TYPE_NORMAL = 1;
	public static final int RUN_TYPE_RETRY = 2;
	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance; output has
	 * minute precision.
	 */
	private ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat(
			"yyyy-MM-dd HH:mm"));

	public TimeScheduleRunner() {
		SchedulerFactory schedulerFactory = new StdSchedulerFactory();
		try {
			this.quartzScheduler = schedulerFactory.getScheduler();
			this.quartzScheduler.start();
		} catch (SchedulerException e) {
			log.error("无法初始化时间运行器。", e);
		}
	}

	/**
	 * Schedule id 42 gives "schedulejob42"; the same name is used in both the normal and retry
	 * groups, and run-now appends "_once".
	 */
	public static String getJobname(Schedule raw) {
		return "schedulejob" + raw.getId();
	}

	public static String getTriggername(Schedule raw) {
		return "trigger" + raw.getId();
	}
	
	/**
	 * 加载本计划到QUARTZ运行
	 */
	public void handleActivate(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;

		Schedule scheduleBean = timeScheduleBO.getRelativeSchedule();

		String jobname = getJobname(scheduleBean);
		String triggername = getTriggername(scheduleBean);

		JobDetail scheduleJob = new JobDetail(jobname, NORMAL_GROUP, JobImpl.class);
		scheduleJob.getJobDataMap().put(JobImpl.KEY_SCHEDULE_ID, scheduleBean.getId());
		scheduleJob.getJobDataMap().put(JobImpl.KEY_RUN_TYPE, runTypes[RUN_TYPE_NORMAL]);
		
		// Same job name as the normal job but in RETRY_GROUP; it gets no trigger here and is
		// stored only after the normal job is scheduled.
		JobDetail retryJob = new JobDetail(jobname, RETRY_GROUP, JobImpl.class);
		retryJob.getJobDataMap().put(JobImpl.KEY_SCHEDULE_ID, scheduleBean.getId());
		retryJob.getJobDataMap().put(JobImpl.KEY_RUN_TYPE, runTypes[RUN_TYPE_RETRY]);
		
		// 先移除可能已存在的同名触发器和任务
		try{
			// Clears leftovers from an earlier activation; exceptions are ignored so a first
			// activation, with nothing to remove, still proceeds.
			quartzScheduler.unscheduleJob(triggername, NORMAL_GROUP);
			quartzScheduler.deleteJob(jobname, NORMAL_GROUP);
			quartzScheduler.deleteJob(jobname, RETRY_GROUP);
		}catch(SchedulerException e){
			
		}
		
		// Null when the cron string fails to parse; scheduling then throws and the catch below
		// logs a HANG activation.
		Trigger trigger = makeTrigger(timeScheduleBO);
		
		try {
			// Quartz returns the first fire time, which is formatted for both the info log and the
			// operation log.
			Date firsttime = quartzScheduler.scheduleJob(scheduleJob, trigger);

			String timeStr = formatter.get().format(firsttime);
			log.info("加载计划 " + scheduleBean.getName() + "完毕，首次运行时间 "
					+ timeStr);
			ScheduleTaskModule
					.getInstance()
					.getScheduleLogModule()
					.addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO), "激活",ScheduleStatus.SUCCESS,
							"首次运行时间：" + timeStr + "。", new Date());
			// handleReactivate reads this status afterwards to decide whether the change
			// succeeded.
			timeScheduleBO.setStatus(ScheduleStatus.ACTIVE);
			
			// Replace flag true so an existing retry job with this name is overwritten instead of
			// failing.
			quartzScheduler.addJob(retryJob, true);
		} catch (Exception e) {
			log.warn("无法加载计划 " + timeScheduleBO.getName() + " 到QUARTZ " + e);
			ScheduleTaskModule.getInstance().getScheduleLogModule()
					.addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO), "激活",ScheduleStatus.HANG,
							"无法激活计划：" + e.getMessage() + "。", new Date());
		}
	}
	
	/**
	 * Logs credit the schedule's creator when isCreatuserauth is set, otherwise the schedule's
	 * username.
	 */
	private String getRunUserName(TimeScheduleBO ts){
		String runUserName = ts.getUsername();
		if(ts.isCreatuserauth()){
			runUserName = ts.getCreatusername();
		}
		return runUserName;
	}
	
	/**
	 * 制作一个阶段执行的计划
	 */
	private Trigger makeTrigger(TimeScheduleBO ts){
		CronTrigger trigger = null;
		
		Schedule scheduleBean = ts.getRelativeSchedule();
		
		String jobName = getJobname(scheduleBean);
		String triggerName = getTriggername(scheduleBean);
		
		try {
			// The trigger names both itself and the normal job in NORMAL_GROUP, so it drives the
			// job built in handleActivate.
			trigger = new CronTrigger(triggerName, NORMAL_GROUP,
					jobName, NORMAL_GROUP, ts.cronString);
			// Only HOUR and DAY schedules get an explicit start time; other types keep the
			// trigger's default start.
			if(TimeType.HOUR == ts.getTimeType() || TimeType.DAY == ts.getTimeType()){
				trigger.setStartTime(ts.startTime);
			}
		} catch (ParseException e) {
			log.error("无法解析时间计划的字符串： " + ts.cronString);
			
		}
		
		return trigger;
	}

	/**
	 * 从QUARTZ中卸载一个计划
	 */
	public void handleDeactivate(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
		Schedule scheduleBean = timeScheduleBO.getRelativeSchedule();

		String jobname = getJobname(scheduleBean);
		String triggername = getTriggername(scheduleBean);
		try {
			// False only means no trigger was registered; it is logged and removal continues.
			boolean successful = quartzScheduler.unscheduleJob(triggername
					,NORMAL_GROUP);
			if (!successful) {
				log.info("运行器中没发现该计划 " + scheduleBean.getId());
			}

			// Interrupts both a scheduled run and a manual "_once" run; each call stops at most
			// one execution.
			if (interruptRunningJob(jobname)) {
				log.info("计划 " + scheduleBean.getName() + "正在运行，中断成功");
			}
			
			if(interruptRunningJob(jobname + "_once")){
				log.info("手动执行的计划 " + scheduleBean.getName() + "正在运行，中断成功");
			}

			// The "_once" job is not deleted here, so a later run-now reuses it.
			quartzScheduler.deleteJob(jobname, NORMAL_GROUP);
			quartzScheduler.deleteJob(jobname, RETRY_GROUP);
			
			// Reached only if no step above threw; on an exception the status is left unchanged
			// and a HANG removal is logged.
			timeScheduleBO.setStatus(ScheduleStatus.DEACTIVE);
			log.info("移除计划 " + scheduleBean.getName() + " 成功");

			ScheduleTaskModule.getInstance().getScheduleLogModule()
					.addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO), "移除", ScheduleStatus.SUCCESS,
							"移除成功。", new Date());
		} catch (Exception e) {

			log.info("移除计划 " + scheduleBean.getName() + "失败，原因" + e.toString());
			ScheduleTaskModule.getInstance().getScheduleLogModule()
					.addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO), "移除", ScheduleStatus.HANG,
							"移除失败。", new Date());
		}
	}

	/**
	 * 中断运行一个job
	 * @return boolean 中断是否成功
	 */
	private boolean interruptRunningJob(String jobName) throws SchedulerException {
		// 如果计划正在运行，把计划中断
		List<JobExecutionContext> runningJobExecutionContext = quartzScheduler.getCurrentlyExecutingJobs();
		// Matches by job name alone, in any group, and interrupts the first match found; false
		// when nothing with that name is running.
		for (JobExecutionContext context : runningJobExecutionContext) {
			String tempJobName = context.getJobDetail().getName();
			String tempJobGroupName = context.getJobDetail().getGroup();

			if (jobName.equals(tempJobName)) {
				return quartzScheduler.interrupt(tempJobName, tempJobGroupName);
			}
		}
		
		return false;
	}

	/**
	 * 变换计划。
	 */
	public void handleReactivate(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;

		log.info("变更计划 ");
		// Deactivate first so handleActivate starts from a clean scheduler; success is then judged
		// by the status handleActivate left.
		handleDeactivate(schedule);
		handleActivate(schedule);
		
		if(schedule.getStatus().equals(ScheduleStatus.ACTIVE)){
			ScheduleTaskModule.getInstance().getScheduleLogModule()
			.addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO), "变更", ScheduleStatus.SUCCESS,
					"变更成功。", new Date());
		}else{
			ScheduleTaskModule.getInstance().getScheduleLogModule()
			.addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO), "变更", ScheduleStatus.HANG,
					"变更失败。", new Date());
		}
		
	}

	/**
	 * 立即执行一个计划
	 */
	public void handleRunNow(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
		Schedule rawSchedule = timeScheduleBO.getRelativeSchedule();

		String jobName = getJobname(rawSchedule) + "_once";
		JobDetail scheduleJob = null;

		try {
			// Reuses a stored once job if present; otherwise it is created and stored with replace
			// set, then fired immediately. Failures are only logged, with no operation log entry.
			scheduleJob = quartzScheduler.getJobDetail(jobName, NORMAL_GROUP);
			if (null == scheduleJob) {
				scheduleJob = new JobDetail(jobName, NORMAL_GROUP,
						JobImpl.class);
				scheduleJob.getJobDataMap().put(JobImpl.KEY_SCHEDULE_ID,
						rawSchedule.getId());
				scheduleJob.getJobDataMap().put(JobImpl.KEY_RUN_TYPE, runTypes[RUN_TYPE_ONCE]);
				quartzScheduler.addJob(scheduleJob, true);
			}
			
			quartzScheduler.triggerJob(jobName, NORMAL_GROUP);
			log.info("立即执行计划 " + rawSchedule.getName());
		} catch (SchedulerException e) {
			log.error("立即执行计划 " + rawSchedule.getName() + "失败，原因" + e.toString());
		}
	}

	public Scheduler getQuartz(){
		return quartzScheduler;
	}

	public void setInfo(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
		// The runtime map is created lazily so the puts below never hit null.
		if (null == schedule.getRunTimeInfo()) {
			schedule.setRunTimeInfo(new HashMap<String, String>());
		}

		ScheduleLog scheduleLog = ScheduleTaskDAOFactory
				.getScheduleLogDAO().getLastRunInfo(timeScheduleBO.getId());

		// Always set; an empty string when the log DAO has no last run.
		schedule.getRunTimeInfo().put("lastInfo", makeLastInfo(scheduleLog));

		// nextInfo is only written for active schedules; for others any earlier value is left in
		// place.
		if (schedule.getStatus() == ScheduleStatus.ACTIVE) {

			Schedule scheduleBean = timeScheduleBO.getRelativeSchedule();

			String triggername = getTriggername(scheduleBean);
			try {
				Trigger trigger = quartzScheduler.getTrigger(triggername,
						NORMAL_GROUP);
				Date nexttime = null;
				if (null != trigger) {
					nexttime = trigger.getNextFireTime();
				}
				if (null != nexttime) {
					schedule.getRunTimeInfo().put("nextInfo",
							formatter.get().format(nexttime));
				} else {
					// Covers both a missing trigger and a trigger with no future fire time.
					schedule.getRunTimeInfo().put("nextInfo", "计划不再执行");
				}
			} catch (SchedulerException e) {
				// A lookup failure yields an empty nextInfo rather than an error.
				schedule.getRunTimeInfo().put("nextInfo", "");
			}
		}
	}

	private String makeLastInfo(ScheduleLog scheduleLog) {
		if (scheduleLog != null) {
			// Built as formatted time, a space, the log type, the success or failure word, then
			// the detail appended with no separator.
			StringBuilder result = new StringBuilder(
					formatter.get().format(scheduleLog.getTime()) + " "
							+ scheduleLog.getType());
			if (scheduleLog.getRunStatus() == ScheduleStatus.SUCCESS) {
				result.append("成功。");
			} else {
				result.append("失败。");
			}

			String detail = scheduleLog.getDetail();
			result.append(detail);
			return result.toString();
		}
		return "";
	}
}
