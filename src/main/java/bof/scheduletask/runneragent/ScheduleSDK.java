/*
 * Acts as the front end for schedule work. Commands given by schedule id are loaded through
 * ScheduleFactory and handed to whichever runner agent the schedule task module returns, local or
 * remote. It also lists schedules filtered by catalog access rights, queries and deletes schedule
 * and task logs by time range, and builds export, fill-data and self-defined tasks either to show
 * their script or to run them once on the module's thread pool. A running test task's Future is
 * kept as a session attribute in stateModule, so cancleRunningTask depends on the state module
 * having been set. Several calls end with doCommit on the module after their database work.
 */
package bof.scheduletask.runneragent;

import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.framework.IModule;
import bof.scheduletask.IRunnerAgent;
import bof.scheduletask.ISchedule;
import bof.scheduletask.ScheduleStatus;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.ScheduleType;
import bof.scheduletask.repository.ScheduleLog;
import bof.scheduletask.repository.ScheduleLogDAO;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.repository.TaskLog;
import bof.scheduletask.repository.TaskLogDAO;
import bof.scheduletask.schedule.ScheduleBO;
import bof.scheduletask.schedule.ScheduleFactory;
import bof.scheduletask.task.ExportReportTaskBO;
import bof.scheduletask.task.FillDataTaskBO;
import bof.scheduletask.task.SelfDefineTaskBO;
import bof.scheduletask.task.TaskBO;
import bof.state.IStateModule;
import bof.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.quartz.SchedulerContext;

public class ScheduleSDK implements IModule {
    /**
     * Created by the first getInstance call and shared afterwards.
     */
    private static ScheduleSDK instance;

    private IStateModule stateModule;

    public static ScheduleSDK getInstance() {
        if (instance == null) {
            instance = new ScheduleSDK();
        }

        return instance;
    }

    protected ScheduleSDK() {
    }

    public void activate() {
    }

    private ScheduleTaskModule getScheduleModule() {
        return ScheduleTaskModule.getInstance();
    }

    /**
     * Returns false when the id loads no schedule, no runner agent is set, or the command is
     * unknown; otherwise true, which only means the command was handed to the agent, not that it
     * succeeded.
     */
    private boolean execSchedule(String id, String cmd) {
        boolean result = false;

        ScheduleBO schedule = ScheduleFactory.load(id);
        IRunnerAgent runner = getScheduleModule().getRunnerAgent();
        if (schedule != null && runner != null) {
            result = true;
            if ("ACTIVE".equals(cmd)) {
                runner.activateSchedule(schedule);
            } else if ("DEACTIVE".equals(cmd)) {
                runner.deactivateSchedule(schedule);
            } else if ("REACTIVE".equals(cmd)) {
                runner.reactivateSchedule(schedule);
            } else if ("RUN".equals(cmd)) {
                runner.runNow(schedule);
            } else {
                result = false;
            } //end if()
        } //end if()
        return result;
    }

    public boolean active(String id) {
        return execSchedule(id, "ACTIVE");
    }

    public boolean deactive(String id) {
        return execSchedule(id, "DEACTIVE");
    }

    public boolean reactive(String id) {
        return execSchedule(id, "REACTIVE");
    }

    public boolean run(String id) {
        return execSchedule(id, "RUN");
    }

    public List<ISchedule> getAllSchedules() {
        return getAllSchedulesWithPurviewType(PurviewType.REF.getName());
    }

    public List<ISchedule> getAllSchedulesWithPurviewType(String type) {
        List<ISchedule> result = new ArrayList<ISchedule>();
        ICatalogTreeModule catalogTreeModule = ScheduleTaskModule.getInstance()
                                                              .getCatalogTreeModule();
        List<ISchedule> schedules = getScheduleModule().getRunnerAgent()
                                                       .getScheduleList();
        // If either the list or the catalog module is missing, an empty list is returned rather
        // than null.
        if (schedules != null && catalogTreeModule != null) {
            for (ISchedule schedule : schedules) {
                String id = schedule.getId();
                // Keeps only schedules whose id is accessible for the given purview type name;
                // getAllSchedules passes REF.
                if (catalogTreeModule.isCatalogElementAccessible(id, type)) {
                    result.add(schedule);
                } //end if()
            } //end for()
        } //end if()
        return result;
    }

    public void setScheduleStatus(String id, String status) {
        ScheduleBO schedule = ScheduleFactory.load(id);
        if (schedule != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ScheduleStatus
            // constant.
            ScheduleStatus targetStatus = ScheduleStatus.valueOf(status);
            ScheduleStatus currentStatus = schedule.getStatus();
            // When the status already matches, the method returns without committing.
            if (targetStatus == schedule.getStatus()) {
                return;
            } else if (targetStatus == ScheduleStatus.ACTIVE ||
                    currentStatus == ScheduleStatus.DEACTIVE) {
                // Trace: current DEACTIVE with target ACTIVE is activated here and skips the
                // deactivation below; current ACTIVE with target DEACTIVE fails this test and is
                // deactivated below instead.
                active(id);
            } //end if()

            if (targetStatus == ScheduleStatus.DEACTIVE) {
                deactive(id);
            } //end if()
            getScheduleModule().doCommit();
        } //end if()
    }

    public List<ScheduleLog> getScheduleLog(String logType, String scheduleType,
        String start, String end, String scheduleName, String taskName) {
        try {

            // Both bounds must follow year-month-day hour:minute; a bound that fails to parse
            // makes the method return an empty list without committing.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            Date startDate = formatter.parse(start);
            Date endDate = formatter.parse(end);

            List<ScheduleLog> logs = null;

            ScheduleLogDAO logDAO = ScheduleTaskDAOFactory.getScheduleLogDAO();
            // Unlike a bad date, an unknown scheduleType name throws IllegalArgumentException out
            // of the method, because only ParseException is caught.
            ScheduleType schType = ScheduleType.valueOf(scheduleType);

            // A given schedule name is trimmed and used as an extra filter.
            if (StringUtil.isNullOrEmpty(scheduleName)) {
                logs = logDAO.getByTypeScheduleType(logType, schType, startDate, endDate);
            } else {
                logs = logDAO.getByTypeScheduleTypeScheduleName(logType, schType, startDate,
                        endDate, scheduleName.trim());
            }

            // When a task name is given, every schedule log without a task log of that name is
            // dropped.
            if (!StringUtil.isNullOrEmpty(taskName) && logs != null) {
                TaskLogDAO taskLogDAO = ScheduleTaskDAOFactory.getTaskLogDAO();
                String logId;

                // Walks from the end so that removing index i leaves the entries not yet visited
                // where they are; e.g. removing index 3 of 5 leaves indices 0 to 2 unchanged for
                // the next steps.
                for (int i = logs.size() - 1; i >= 0; i--) {
                    logId = logs.get(i).getId();
                    List<TaskLog> tlogs = taskLogDAO.getByTaskNameAndScheduleLogId(taskName,
                            logId);

                    if ((tlogs == null) || (tlogs.size() == 0)) {
                        logs.remove(i);
                    }
                }
            }

            getScheduleModule().doCommit();

            return logs;
        } catch (ParseException e) {
            return new ArrayList<ScheduleLog>();
        }
    }

    public String deleteScheduleLog(String start, String end) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            Date startDate = formatter.parse(start);
            Date endDate = formatter.parse(end);

            // Task logs in the range are deleted before the schedule logs.
            ScheduleTaskDAOFactory.getTaskLogDAO().deleteBetween(startDate, endDate);

            int sum = ScheduleTaskDAOFactory.getScheduleLogDAO().delete(startDate, endDate);

            getScheduleModule().doCommit();

            // Returns the number of deleted schedule logs as text, e.g. 7 becomes "7"; a parse
            // failure returns the exception message instead, and nothing is deleted.
            return "" + sum;
        } catch (ParseException e) {
            return e.getMessage();
        }
    }

    public List<TaskLog> getTaskLog(String scheduleLogId) {
        List<TaskLog> result = ScheduleTaskDAOFactory.getTaskLogDAO()
                                                     .getByScheduleLogId(scheduleLogId);
        // Never returns null, so callers can iterate over the result directly.
        if (result == null) {
            result = new ArrayList<TaskLog>();
        } //end if()
        return result;
    }

    // 测试用例
    public String[] testFillDataTask(String name, String alias, String desc,
        String dataSourceId, String schemas, String tableId, String createUser) {
        FillDataTaskBO fillDataTaskBO = new FillDataTaskBO(name, alias, desc);
        fillDataTaskBO.setDatasrcid(dataSourceId);
        fillDataTaskBO.setTableid(tableId);
        fillDataTaskBO.setSchema(schemas);
        return runTask(createUser, fillDataTaskBO);
    }

    public String[] testSelfDefineTask(String name, String alias, String desc,
        String script, String createUser) {
        SelfDefineTaskBO selfDefineTaskBO = new SelfDefineTaskBO(name, alias, desc);
        // Strips carriage returns so that CRLF line ends become LF before the script is stored.
        selfDefineTaskBO.setTemplateScript(script.replaceAll("\r", ""));
        return runTask(createUser, selfDefineTaskBO);
    }

    public String[] testExportReportTask(String name, String alias, String desc,
        String reportId, String exportType, String exportSetting,
        List<String> reportParamSetting, String sendType, String sendSetting,
        boolean everyParam, String createUser) {
        ExportReportTaskBO exportReportTaskBO = new ExportReportTaskBO(name, alias,
                desc);
        exportReportTaskBO.setReportId(reportId);
        exportReportTaskBO.setExportSetting(exportSetting);
        exportReportTaskBO.setEveryParam(everyParam);
        exportReportTaskBO.setExportType(exportType);
        exportReportTaskBO.setSendSetting(sendSetting);
        exportReportTaskBO.setSendType(sendType);

        // changeParamSettingFormat converts the list of parameter strings into arrays before they
        // are set on the task.
        List<String[]> setting = ExportReportTaskBO.changeParamSettingFormat(reportParamSetting);

        exportReportTaskBO.setReportParamSetting(setting);
        return runTask(createUser, exportReportTaskBO);
    }

    private Map getTestContext(String createUser) {
        // SchedulerContext serves as the Map from which the task reads its user, admin password
        // and server address.
        Map context = new SchedulerContext();
        context.put("userName", createUser);
        context.put("userPwd", "");
        context.put("creatUserName", createUser);
        context.put("creatUserAuth", true);
        context.put("scheduleAdminPassword",
            getScheduleModule().getScheduleAdminPassword());
        context.put("server", getScheduleModule().getBiofficeUrl());
        return context;
    }

    private String[] runTask(String createUser, TaskBO currentTask) {
        long start = System.currentTimeMillis();
        Map context = getTestContext(createUser);
        //是否成功
        boolean isOk = false;
        try {
            // The message starts empty; the task or the catch blocks below may replace it, and
            // after a success an empty message is swapped for the success text.
            context.put("message", "");
            currentTask.setContext(context);
            Future<Object> result = getScheduleModule().getThreadPool().submit(currentTask);
            
            if (stateModule != null) {
                // Stored so that a later cancleRunningTask call in the same session can cancel
                // this run.
                stateModule.setSessionAttribute("runningTask", result);
            }

            // Blocks until the task ends; a failure inside the task arrives wrapped in
            // ExecutionException, and a cancel makes get throw CancellationException.
            result.get();
            isOk = true;
        } catch (CancellationException ce) {
            context.put("message", "任务执行被中止");
        } catch (Throwable t) {
            // getMessage may return null, and that null then becomes the returned message.
            context.put("message", t.getMessage());
            t.printStackTrace();
        }

        //时间差
        String spent = (System.currentTimeMillis() - start) + "";

        //错误信息
        String msg = (String) context.get("message");
        if (isOk && "".equals(msg)) {
            msg = "测试运行成功！";
        }

        String success = (isOk) ? "true" : "false"; //是否成功
        // The result holds the success flag, the elapsed milliseconds and the message; e.g. a
        // clean 1500 ms run gives true, 1500 and the success text.
        return new String[] { success, spent, msg };
    }

    public void cancleRunningTask(){
        if (stateModule != null) {
            Future<Object> result = (Future<Object>) stateModule.getSessionAttribute(
                    "runningTask");
            
            // cancel(true) interrupts the task thread if it is running and returns false if the
            // task has already finished; after a successful cancel, runTask reports the cancel
            // message.
            if(result != null && result.cancel(true)){
                System.out.println("任务中止成功");
            }
        }
    }
    
    public String validateDir(String path) {
        // Returns true only when the path exists and is a directory.
        return new File(path).isDirectory() ? "true" : "false";
    }

    public IStateModule getStateModule() {
        return stateModule;
    }

    public void setStateModule(IStateModule stateModule) {
        this.stateModule = stateModule;
    }

    /**
     * Builds the same task as testFillDataTask but only returns its script, without running it.
     */
    public String showFillDataTaskScript(String name, String alias, String desc,
        String dataSourceId, String schemas, String tableId, String createUser) {
        FillDataTaskBO fillDataTaskBO = new FillDataTaskBO(name, alias, desc);
        fillDataTaskBO.setDatasrcid(dataSourceId);
        fillDataTaskBO.setTableid(tableId);
        fillDataTaskBO.setSchema(schemas);
        return fillDataTaskBO.getCurrentScript();
    }

    public String showSelfDefineTaskScript(String name, String alias, String desc,
        String script, String createUser) {
        SelfDefineTaskBO selfDefineTaskBO = new SelfDefineTaskBO(name, alias, desc);
        // Carriage returns are stripped as in testSelfDefineTask, so the shown script matches the
        // one that would run.
        selfDefineTaskBO.setTemplateScript(script.replaceAll("\r", ""));
        return selfDefineTaskBO.getCurrentScript();
    }

    public String showExportReportTaskScript(String name, String alias, String desc,
        String reportId, String exportType, String exportSetting,
        List<String> reportParamSetting, String sendType, String sendSetting,
        boolean everyParam, String createUser) {
        ExportReportTaskBO exportReportTaskBO = new ExportReportTaskBO(name, alias,
                desc);
        exportReportTaskBO.setReportId(reportId);
        exportReportTaskBO.setExportSetting(exportSetting);
        exportReportTaskBO.setEveryParam(everyParam);
        exportReportTaskBO.setExportType(exportType);
        exportReportTaskBO.setSendSetting(sendSetting);
        exportReportTaskBO.setSendType(sendType);

        List<String[]> setting = ExportReportTaskBO.changeParamSettingFormat(reportParamSetting);

        exportReportTaskBO.setReportParamSetting(setting);

        // Returns the script of the same task testExportReportTask would run, without submitting
        // it.
        return exportReportTaskBO.getCurrentScript();
    }

}
