/*
 * Runs schedules in this process: a single shared agent keeps one runner per schedule type and
 * routes each schedule operation to the runner for that schedule's type. Results are committed
 * through the schedule task module. init must be called before any other method, because it
 * creates the runner map and activates every stored schedule that has a runner. Only the TIME type
 * gets a runner, so schedules of other types are skipped by activation and command handling but
 * still appear in the list.
 */
package bof.scheduletask.runneragent;

import bof.scheduletask.IRunnerAgent;
import bof.scheduletask.ISchedule;
import bof.scheduletask.IScheduleRunner;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.ScheduleType;
import bof.scheduletask.repository.Schedule;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.runner.TimeScheduleRunner;
import bof.scheduletask.schedule.ScheduleBO;
import bof.scheduletask.schedule.ScheduleFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalRunnerAgent implements IRunnerAgent {

    private static LocalRunnerAgent _instance;

    /**
     * Keyed by ScheduleType.name(), filled lazily by getRunner, and null until init runs.
     */
    private Map<String, IScheduleRunner> runnerMap;

    private LocalRunnerAgent() {

    }

    public static synchronized LocalRunnerAgent getInstance() {
        if (_instance == null) {
            _instance = new LocalRunnerAgent();
        } //end if()
        return _instance;
    }

    @Override
    public void init() {
        // Replaces any earlier map, so calling init again drops the runners created before and
        // builds new ones.
        runnerMap = new HashMap<String, IScheduleRunner>();
        List<ScheduleBO> schedules = ScheduleFactory.loadAll();
        for (ScheduleBO schedule : schedules) {
            IScheduleRunner runner = getRunner(schedule.getType());
            if (runner != null) {
                runner.handleActivate(schedule);
            } //end if()
        } //end for()
        // A single commit after the loop covers all the activations.
        ScheduleTaskModule.getInstance().doCommit();
    }

    public IScheduleRunner getRunner(ScheduleType type) {
        String key = type.name();
        // Only TIME creates a runner; for any other type the lookup finds nothing and null is
        // returned, which is why every caller checks for null.
        if (!runnerMap.containsKey(key) && type == ScheduleType.TIME) {
            runnerMap.put(key, new TimeScheduleRunner());
        } //end if()
        return runnerMap.get(key);
    }

    private void handleSchedule(ISchedule schedule, String cmd) {
        IScheduleRunner runner = getRunner(schedule.getType());
        if (runner != null) {
            if ("ACTIVATE".equals(cmd)) {
                runner.handleActivate(schedule);
            } else if ("DEACTIVATE".equals(cmd)) {
                runner.handleDeactivate(schedule);
            } else if ("REACTIVATE".equals(cmd)) {
                runner.handleReactivate(schedule);
            } else if ("RUNNOW".equals(cmd)) {
                runner.handleRunNow(schedule);
                // RUNNOW returns here and so ends without the commit that the other commands, an
                // unknown command and a missing runner all reach.
                return;
            } //end if()
        } //end if()
        ScheduleTaskModule.getInstance().doCommit();
    }

    @Override
    public void activateSchedule(ISchedule schedule) {
        handleSchedule(schedule, "ACTIVATE");
    }

    @Override
    public void deactivateSchedule(ISchedule schedule) {
        handleSchedule(schedule, "DEACTIVATE");
    }

    @Override
    public void reactivateSchedule(ISchedule schedule) {
        handleSchedule(schedule, "REACTIVATE");
    }

    @Override
    public void runNow(ISchedule schedule) {
        handleSchedule(schedule, "RUNNOW");
    }

    @Override
    public List<ISchedule> getScheduleList() {
        List<ISchedule> result = new ArrayList<ISchedule>();
        List<Schedule> schedules = ScheduleTaskDAOFactory.getScheduleDAO()
                                                         .findAllOrderByStatus();
        for (Schedule schedule : schedules) {
            ScheduleBO scheduleBO = ScheduleFactory.buildFromSchedule(schedule);
            IScheduleRunner runner = getRunner(scheduleBO.getType());
            if (runner != null) {
                runner.setInfo(scheduleBO);
            } 
            // Schedules without a runner are still added to the result, just without the runner's
            // info.
            result.add(scheduleBO);
        } //end for()
        ScheduleTaskModule.getInstance().doCommit();
        return result;
    }

}
