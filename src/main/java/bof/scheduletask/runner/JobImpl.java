/*
 * Runs a stored time schedule as an interruptible Quartz job. It reads the schedule id and run
 * type from the job data map, loads the schedule, marks it RUNNING and commits, then reloads it
 * and runs its tasks one at a time on the module thread pool. Each task gets a task log and the
 * run gets a schedule log, linked by one generated execution id. The final status depends on the
 * run type (once, normal or retry) and on the outcome. A failed normal run can add a retry trigger
 * and pause the normal job. A finished retry sequence removes that trigger and either resumes the
 * normal job or deactivates a one-time schedule.
 */
package bof.scheduletask.runner;

import bof.scheduletask.ITask;
import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.repository.Schedule;
import bof.scheduletask.schedule.ScheduleBO;
import bof.scheduletask.schedule.ScheduleFactory;
import bof.scheduletask.schedule.TimeScheduleBO;
import bof.scheduletask.schedule.TimeType;
import bof.scheduletask.task.TaskBO;
import bof.util.UUIDGenerator;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.UnableToInterruptJobException;

/**
 * 计划执行的作业。
 * 
 * 目前的策略为：依次运行作业中的任务。
 */
public class JobImpl implements InterruptableJob {

	private static final Log log = LogFactory.getLog(JobImpl.class);

	/**
	 * Job data map key holding the schedule id that execute loads; KEY_RUN_TYPE selects which of
	 * the three branches runs.
	 */
	public static final String KEY_SCHEDULE_ID = "bischedule";
	public static final String KEY_RUN_TYPE = "type";

	// 保存当前执行的任务结果，便于中断执行
	private volatile Future<Object> runningTaskResult;

	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// Taken before any work, so every schedule log written in this call carries the time the
		// job fired, not the time it was logged.
		Date dateTime = new Date();

		JobDataMap dataMap = context.getJobDetail().getJobDataMap();
		String biScheduleId = (String) dataMap.get(KEY_SCHEDULE_ID);
		String runType = (String) dataMap.get(KEY_RUN_TYPE);

		TimeScheduleBO scheduleBO = (TimeScheduleBO) ScheduleFactory
				.load(biScheduleId);
		// A missing schedule ends the call with no schedule log and no final commit.
		if (scheduleBO == null) {
			log.error("无法获取计划 ：" + biScheduleId);
			return;
		}

		// The name recorded in the logs is the creator when creatuserauth is set, otherwise the
		// schedule's user name.
		String runUserName = scheduleBO.isCreatuserauth() ? scheduleBO
				.getCreatusername() : scheduleBO.getUsername();

		Schedule biSchedule = scheduleBO.getRelativeSchedule();
		String biJobName = TimeScheduleRunner.getJobname(biSchedule);
		String triggerName = TimeScheduleRunner.getTriggername(biSchedule);

		String logType = null;
		// The same id is passed to runJob as scheduleLogId, so each task log row refers to the
		// schedule log written under this id.
		String executeId = UUIDGenerator.generate();
		if (TimeScheduleRunner.runTypes[TimeScheduleRunner.RUN_TYPE_ONCE].equals(runType)) {
			logType = "执行";
			// 立即运行作业,作业在任务完成之后的状态和运行之前的状态一致。
			ScheduleStatus rawStatus = scheduleBO.getStatus();
			scheduleBO.setStatus(ScheduleStatus.RUNNING);
			// RUNNING is committed before the tasks start; the schedule is then reloaded, and the
			// status set at the end is set on that reloaded object.
			ScheduleTaskModule.getInstance().doCommit();

			scheduleBO = (TimeScheduleBO) ScheduleFactory.load(biScheduleId);
			boolean success = this.runJob(scheduleBO, executeId);
			this.writeScheduleLog(executeId, scheduleBO, runUserName, success,
					"", logType, dateTime);

			// Restores the status captured before the run, so a one-off run leaves the schedule's
			// state unchanged whether it succeeded or not.
			scheduleBO.setStatus(rawStatus);
		} else if (TimeScheduleRunner.runTypes[TimeScheduleRunner.RUN_TYPE_NORMAL].equals(runType)) {
			logType = "执行";
			// 执行正常的计划
			// 首先调整计划的状态
			if (scheduleBO.getStatus() != ScheduleStatus.ACTIVE) {
				log.info("计划 " + scheduleBO.getScheduleName() + " 不是处于启动状态 ");
				return;
			}

			scheduleBO.setStatus(ScheduleStatus.RUNNING);
			ScheduleTaskModule.getInstance().doCommit();

			scheduleBO = (TimeScheduleBO) ScheduleFactory.load(biScheduleId);

			// 运行作业
			boolean success = this.runJob(scheduleBO, executeId);

			// 根据作业执行结果，调整计划状态
			if (success) {
				// 能够再次触发，处在启动状态
				if (context.getTrigger().mayFireAgain()) {
					this.writeScheduleLog(executeId, scheduleBO, runUserName,
							success, "", logType, dateTime);
					scheduleBO.setStatus(ScheduleStatus.ACTIVE);
				}
				// 不能够再次触发，转入停止状态
				else {
					this.writeScheduleLog(executeId, scheduleBO, runUserName,
							success, "  不再触发，转入停止状态。", logType, dateTime);
					scheduleBO.setStatus(ScheduleStatus.DEACTIVE);
				}
			}
			// 否则，转入重试或者停止状态。
			else {
				// Worked example: retryCount 3 and a 5 minute interval give 300000 ms; the first
				// retry fires 5 minutes from now, repeat count 2 adds two more, so three retries
				// in total.
				int retryCount = scheduleBO.getRetrycount();
				if (retryCount > 0) {
					try {
						// 设置新的重试触发器，仅仅能重试规定的次数
						SimpleTrigger simpleTrigger = new SimpleTrigger(
								triggerName, TimeScheduleRunner.RETRY_GROUP);
						simpleTrigger.setJobGroup(TimeScheduleRunner.RETRY_GROUP);
						simpleTrigger.setJobName(biJobName);

						// 设置触发时间。
						long interval = scheduleBO.getRetryintervalminute()
								* 60 * 1000;
						Date startTime = new Date(
								(new Date()).getTime() + interval);
						simpleTrigger.setStartTime(startTime);

						simpleTrigger.setRepeatInterval(interval);
						simpleTrigger.setRepeatCount(retryCount - 1);

						// 进行注册
						context.getScheduler().scheduleJob(simpleTrigger);
						// Pausing the normal-group job keeps its regular triggers from firing
						// while retries are pending; the retry branch resumes it once retries end.
						context.getScheduler().pauseJob(biJobName, TimeScheduleRunner.NORMAL_GROUP);

						this.writeScheduleLog(executeId, scheduleBO,
								runUserName, success, "  转入重试状态。", logType,
								dateTime);
						scheduleBO.setStatus(ScheduleStatus.RETRY);
					} catch (SchedulerException e) {
						log.error("无法转换到重试状态 " + e);
						this.writeScheduleLog(executeId, scheduleBO, runUserName,
								success, "  无法转换到重试状态。", logType, dateTime);
						// If the retry trigger cannot be registered, a one-time schedule stops and
						// a recurring one returns to ACTIVE.
						scheduleBO.setStatus(scheduleBO.getTimeType() == TimeType.ONCE ? ScheduleStatus.DEACTIVE : ScheduleStatus.ACTIVE);
					}
				} else if (scheduleBO.getTimeType() == TimeType.ONCE) {
					// 一次性执行的计划，转入停止状态。
					this.writeScheduleLog(executeId, scheduleBO, runUserName,
							success, "  不再触发，转入停止状态。", logType, dateTime);
					scheduleBO.setStatus(ScheduleStatus.DEACTIVE);
				} else {
					// 没有设置重试，设置为正常状态
					this.writeScheduleLog(executeId, scheduleBO, runUserName,
							success, "", logType, dateTime);
					scheduleBO.setStatus(ScheduleStatus.ACTIVE);
				}
			}
		} else if (TimeScheduleRunner.runTypes[TimeScheduleRunner.RUN_TYPE_RETRY].equals(runType)) {
			logType = "重试";
			// 执行重试的计划
			// 首先调整计划的状态
			if (scheduleBO.getStatus() != ScheduleStatus.RETRY) {
				log.info("计划 " + scheduleBO.getScheduleName() + " 不是处于重试状态 ");
				return;
			}

			scheduleBO.setStatus(ScheduleStatus.RUNNING);
			ScheduleTaskModule.getInstance().doCommit();

			scheduleBO = (TimeScheduleBO) ScheduleFactory.load(biScheduleId);

			// 运行作业
			boolean success = this.runJob(scheduleBO, executeId);

			// 依据执行结果，调整状态
			if (!success && (context.getTrigger().mayFireAgain())) {
				// The retry failed, but the retry trigger can still fire, so the trigger stays in
				// place and the status stays RETRY.
				this.writeScheduleLog(executeId, scheduleBO, runUserName,
						success, "  重试失败。", logType, dateTime);
				scheduleBO.setStatus(ScheduleStatus.RETRY);
			} else {
				// 无论成功还是不成功，都需要去掉重试的触发器。
				try {
					// 移除重试的触发器
					context.getScheduler().unscheduleJob(triggerName, TimeScheduleRunner.RETRY_GROUP);
				} catch (SchedulerException e) {
					// A failure to remove the trigger is only logged; the status is still changed
					// below.
					log.error("无法移除重试的触发器。" + e);
				}
				// 重试失败，不能进行重试
				// 重试成功，或者失败，能不能重试，跟类型类型相关。
				// 如果是一次性调度不能重试，转入停止状态
				if (scheduleBO.getTimeType() == TimeType.ONCE) {
					this.writeScheduleLog(executeId, scheduleBO, runUserName,
							success, " 不再触发，转入停止状态。", logType, dateTime);
					scheduleBO.setStatus(ScheduleStatus.DEACTIVE);
				}
				// 可以再次触发，恢复计划的启动状态。
				else {
					try {
						// Undoes the pause applied when the schedule entered retry.
						context.getScheduler().resumeJob(biJobName, TimeScheduleRunner.NORMAL_GROUP);
						this.writeScheduleLog(executeId, scheduleBO,
								runUserName, success, "  转入启动状态。", logType,
								dateTime);
						scheduleBO.setStatus(ScheduleStatus.ACTIVE);
					} catch (SchedulerException e) {
						log.error("无法转换到启动状态 " + e);
						this.writeScheduleLog(executeId, scheduleBO, runUserName,
								success, "  无法转换到启动状态，转入停止状态。", logType, dateTime);
						scheduleBO.setStatus(ScheduleStatus.DEACTIVE);
					}
				}
			}
		}

		// Persists the status set by whichever branch ran; the early returns above skip this
		// commit.
		ScheduleTaskModule.getInstance().doCommit();
	}

	/**
	 * Cancels the task currently on the pool with interruption. The cancellation surfaces in
	 * runJob's get() as CancellationException, which fails the run and skips the remaining tasks.
	 * Any exception from cancel is ignored.
	 */
	public void interrupt() throws UnableToInterruptJobException {
		try {
			if (this.runningTaskResult != null) {
				runningTaskResult.cancel(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 执行作业，并返回是否成功。 默认的成功标志为执行定义的所有任务，并且都没有出现异常。
	 */
	private boolean runJob(ScheduleBO biSchedule, String scheduleLogId) {
		String scheduleName = biSchedule.getScheduleName();
		String scheduleId = biSchedule.getId();
		log.info("准备执行计划 ：" + scheduleName);

		// 需要检查定义计划中所有的任务。
		List<ITask> allTasks;
		try {
			allTasks = biSchedule.getAlltask();
			// An empty task list is thrown and caught in the same block, so it counts as a failure
			// and writes no task logs.
			if (allTasks.size() == 0) {
				throw new Exception("计划加载不到任何任务。");
			}
		} catch (Exception e) {
			log.error("无法加载 " + scheduleName + " 中的任务。", e);
			return false;
		}

		// Set to false by the first failing or cancelled task. Later tasks are not run, but each
		// still gets a task log with the skip message.
		boolean result = true;
		// 准备作业的上下文
		biSchedule.makeContext();
		for (ITask currentTask : allTasks) {
			String taskName = currentTask.getTaskName();
			log.info("准备执行任务 ：" + taskName);

			Date beginTime = new Date();
			String taskMsg = null;
			try {
				if (result) {
					// Clears "message" before each task, so the logged message comes only from the
					// task that just ran.
					biSchedule.getContext().put("message", "");
					currentTask.setContext(biSchedule.getContext());
					// 作业没有出现异常，需要执行下列任务。
					runningTaskResult = ScheduleTaskModule.getInstance()
							.getThreadPool().submit((TaskBO) currentTask);
					// Blocks until the task finishes; an exception thrown by the task arrives here
					// wrapped and is handled by the Throwable branch.
					runningTaskResult.get();
					// 重新设置执行结果的上下文。
					biSchedule.setContext(currentTask.getContext());
					
					// 记录执行信息
					taskMsg = currentTask.getContext().get("message")
							+ "";
					log.info("任务执行信息：" + taskMsg);
				} else {
					// 前面的任务，出现异常，则下列任务将不再执行。
					taskMsg = "前面的任务执行失败或被取消，该任务跳过执行！";
				}
			} catch (CancellationException ce) {
				// 任务被中断
				log.info("中断计划 " + scheduleName + ",当前处理任务 " + taskName);
				taskMsg = "计划的执行被取消，该任务终止执行！";
				result = false;
			} catch (Throwable t) {
				log.error("执行计划 " + scheduleName + " 中的任务 " + taskName
						+ " 时发生异常。\n" + t.getMessage(), t);
				taskMsg = "该任务执行时发生异常："+t.getMessage();
				result = false;
			}
			Date endTime = new Date();

			// 记录执行信息
			this.writeTaskLog(currentTask, scheduleId, scheduleLogId,
					beginTime, endTime, taskMsg);
			log.info("任务 " + taskName + " 执行完毕");
		}
		log.info("计划 " + scheduleName + " 执行完毕");

		return result;
	}

	/**
	 * 写入执行日志完成对执行的跟踪
	 */
	private void writeScheduleLog(String logId,
			TimeScheduleBO timeScheduleBO, String runUserName, boolean success,
			String detail, String logType, Date dateTime) {
		log.info("计划 " + timeScheduleBO.getScheduleName() + ", 信息：" + detail);
		// The schedule log records SUCCESS for a successful run and HANG for any failed one.
		ScheduleStatus status = success ? ScheduleStatus.SUCCESS
				: ScheduleStatus.HANG;
		ScheduleTaskModule.getInstance().getScheduleLogModule()
				.addScheduleExecuteLog(logId, timeScheduleBO, runUserName, logType,
						status, detail, dateTime);
	}

	/**
	 * Called once per task in the list, including tasks skipped after an earlier failure.
	 */
	private void writeTaskLog(ITask task, String scheduleId,
			String scheduleLogId, Date beginTime, Date endTime, String detail) {
		log.info("任务 " + task.getTaskName() + ", 信息：" + detail);
		ScheduleTaskModule.getInstance().getScheduleLogModule()
				.addTaskExecuteLog(task, scheduleId, scheduleLogId, beginTime,
						endTime, detail);
	}
}
