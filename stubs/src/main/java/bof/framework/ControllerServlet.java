/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.framework;

import bof.scheduletask.ISchedule;
import bof.scheduletask.ITask;
import bof.scheduletask.runneragent.LocalRunnerAgent;
import bof.scheduletask.schedule.ScheduleBO;
import bof.scheduletask.schedule.ScheduleFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The remote scheduling protocol: GET ?action=...&id=..., answered by this host's own module. This
 * host runs the schedules, so it answers with its local agent and the schedule administrator's
 * password it stored, whatever agent its own module forwards to.
 */
public class ControllerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ControllerServlet.class);

	private final HostServer host;

	ControllerServlet(HostServer host) {
		this.host = host;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String action = String.valueOf(req.getParameter("action"));
		String id = req.getParameter("id");
		LocalRunnerAgent agent = LocalRunnerAgent.getInstance();
		JSONObject answer = new JSONObject();
		try {
			boolean done = true;
			if ("ShowAll".equals(action)) {
				JSONArray list = new JSONArray();
				for (ISchedule schedule : agent.getScheduleList()) {
					JSONObject obj = (JSONObject) RmiServlet.toJson(schedule);
					JSONArray tasks = new JSONArray();
					for (ITask task : schedule.getAlltask())
						tasks.put(new JSONObject().put("id", task.getId()));
					list.put(obj.put("alltask", tasks));
				}
				answer.put("scheduleList", list);
			} else if ("Active".equals(action) || "DeActive".equals(action) || "ReActive".equals(action)
					|| "RunAtOnce".equals(action)) {
				ScheduleBO schedule = ScheduleFactory.load(id);
				done = schedule != null;
				if (done)
					handle(agent, action, schedule);
			} else if ("GetPassword".equals(action)) {
				answer.put("passwordString", scheduleAdminPassword());
			} else {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				done = false;
			}
			host.getDaoModule().doCommit();
			answer.put("detailMessage", done ? action + " 成功" : action + " 失败：" + id);
		} catch (Exception e) {
			log.error("远程调度请求失败：" + action, e);
			host.getDaoModule().rollback();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			answer.put("detailMessage", action + " 失败：" + e.getMessage());
		}
		RmiServlet.write(resp, answer);
	}

	private static void handle(LocalRunnerAgent agent, String action, ScheduleBO schedule) {
		if ("Active".equals(action))
			agent.activateSchedule(schedule);
		else if ("DeActive".equals(action))
			agent.deactivateSchedule(schedule);
		else if ("ReActive".equals(action))
			agent.reactivateSchedule(schedule);
		else
			agent.runNow(schedule);
	}

	/**
	 * As this host's module stored it at start-up; the module itself would ask the remote host
	 * again when its configuration is not local.
	 */
	private String scheduleAdminPassword() throws SQLException {
		try (Connection conn = host.getConnectionInfo().open();
				PreparedStatement prep = conn.prepareStatement("select c_userpwd from t_user where c_userid = ?")) {
			prep.setString(1, "SCHEDULEADMIN");
			ResultSet rs = prep.executeQuery();
			return rs.next() ? rs.getString(1) : "";
		}
	}
}
