/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.framework;

import bof.scheduletask.ISchedule;
import bof.scheduletask.ITask;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.runneragent.ScheduleSDK;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The remote scheduling protocol: GET ?action=...&id=..., answered by this host's own module.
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
		ScheduleSDK sdk = ScheduleSDK.getInstance();
		JSONObject answer = new JSONObject();
		try {
			boolean done = true;
			if ("ShowAll".equals(action)) {
				JSONArray list = new JSONArray();
				for (ISchedule schedule : ScheduleTaskModule.getInstance().getRunnerAgent().getScheduleList()) {
					JSONObject obj = (JSONObject) RmiServlet.toJson(schedule);
					JSONArray tasks = new JSONArray();
					for (ITask task : schedule.getAlltask())
						tasks.put(new JSONObject().put("id", task.getId()));
					list.put(obj.put("alltask", tasks));
				}
				answer.put("scheduleList", list);
			} else if ("Active".equals(action)) {
				done = sdk.active(id);
			} else if ("DeActive".equals(action)) {
				done = sdk.deactive(id);
			} else if ("ReActive".equals(action)) {
				done = sdk.reactive(id);
			} else if ("RunAtOnce".equals(action)) {
				done = sdk.run(id);
			} else if ("GetPassword".equals(action)) {
				answer.put("passwordString", ScheduleTaskModule.getInstance().getScheduleAdminPassword());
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
}
