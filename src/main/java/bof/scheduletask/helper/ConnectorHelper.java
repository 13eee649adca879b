/*
 * Opens a logged-in ClientConnector, with credentials given directly or unpacked from a schedule
 * context map. The creatUserAuth flag picks the path. When it is set, the connector logs in from
 * the database as the fixed admin account with the schedule admin password, then switches to the
 * creating user. When it is unset, the connector opens with the plain user name and password.
 * Failure to reach the server or to log in throws ScheduleTaskComponentException.
 */
package bof.scheduletask.helper;

import bof.scheduletask.component.ScheduleTaskComponentException;
import bof.sdk.ClientConnector;

import java.util.Map;

public class ConnectorHelper {
	private static ConnectorHelper _instance;

	private ConnectorHelper() {
	}

	public static ConnectorHelper getInstance() {
		if (_instance == null) {
			_instance = new ConnectorHelper();
		}
		return _instance;
	}

	@SuppressWarnings("rawtypes")
	public static ClientConnector getOpenedConnectorByContext(Map context) throws Exception {
		String url = (String) context.get("server");

		String name = (String) context.get("userName");
		String userPassword = (String) context.get("userPwd");

		String creatUserName = (String) context.get("creatUserName");
		String scheduleAdminPassword = (String) context.get("scheduleAdminPassword");
		// Unboxing throws NullPointerException if the context has no creatUserAuth entry.
		boolean creatUserAuth = (boolean) context.get("creatUserAuth");

		return getOpenedConnector(url, name, userPassword, creatUserName, scheduleAdminPassword, creatUserAuth);
	}

	public static ClientConnector getOpenedConnector(String url, String userName, String userPassword,
			String creatUserName, String scheduleAdminPassword, boolean creatUserAuth) throws Exception {

		String user = null;
		String pwd = null;

		if (creatUserAuth) {
			user = creatUserName;
			pwd = scheduleAdminPassword;
		} else {
			user = userName;
			pwd = userPassword;
		}

		ClientConnector connector = new ClientConnector(url);

		String errMsg = null;

		if (connector.test()) {
			boolean logined = false;
			String loginUser = null;
			if (creatUserAuth) {
				// log in as the schedule administrator, then switch to the creating user
				loginUser = "scheduleAdmin";
				// If openFromDB fails, loginUser still holds the admin name, so the error reports
				// that account; only a failed switchUser closes the connector before the throw.
				if (connector.openFromDB(loginUser, pwd)) {
					loginUser = user;
					logined = connector.switchUser(loginUser);
					if (!logined)
						connector.close();
				}
			} else {
				loginUser = user;
				logined = connector.open(loginUser, pwd);
			}
			if (!logined) {
				errMsg = "无法使用“" + loginUser + "”登录BI.Office服务器。";
			}
		} else {
			errMsg = "访问BI.Office服务器地址“" + url + "”失败。";

		}
		if (errMsg != null) {
			throw new ScheduleTaskComponentException(errMsg);
		}
		return connector;

	}

	public static void closeConnector(ClientConnector connector) {
		connector.close();
	}
}
