/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.framework;

import bof.catalogtree.CatalogTreeModule;
import bof.connectionpool.ConnectionInfo;
import bof.repository.HibernateDAOModule;
import bof.repository.UpgradeTask;
import bof.scheduletask.ScheduleTaskConfiguration;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.runneragent.ScheduleSDK;
import bof.state.StateModule;
import bof.state.User;
import bof.util.DBType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Boots the host with the schedule-task module: host tables, the module's upgrades, the framework
 * modules, the web layer, then the module's activation and start-up.
 */
public class HostServer {
	private static final Logger log = Logger.getLogger(HostServer.class);

	static final String MODULE = "bof.scheduletask";

	private static final String[] HOST_TABLES = {
			"create table if not exists t_restree (c_resid varchar(255) not null primary key, c_resname varchar(255) not null, c_resalias varchar(255), c_pid varchar(255), c_restype varchar(255) not null, c_order integer, c_perm clob, c_resdesc varchar(1024), c_created timestamp, c_lastmodified timestamp, c_customimage varchar(255), c_content clob)",
			"create table if not exists t_funclist (c_funcid varchar(255) not null primary key, c_funcalias varchar(255), c_isbuiltin varchar(1), c_funcname varchar(255), c_funcdesc varchar(255), c_sysid varchar(255), c_pfuncid varchar(255))",
			"create table if not exists t_role_func (c_roleid varchar(255) not null, c_funcid varchar(255) not null)",
			"create table if not exists t_user (c_userid varchar(255) not null primary key, c_username varchar(255) not null, c_useralias varchar(255), c_userpwd varchar(255), c_userdesc varchar(255), c_isenabled varchar(1) default '0')",
			"create table if not exists t_group_user (c_id varchar(255) not null primary key, c_isdefault integer, c_groupid varchar(255), c_userid varchar(255))",
			"create table if not exists t_user_role (c_roleid varchar(255) not null, c_userid varchar(255) not null)",
			"create table if not exists t_moduleversion (c_module varchar(255) not null primary key, c_version varchar(255) not null)" };

	private static HostServer current;

	private final Properties properties;
	private final ConnectionInfo connectionInfo;
	private HibernateDAOModule daoModule;
	private CatalogTreeModule catalogTreeModule;
	private StateModule stateModule;
	private Server jetty;

	private HostServer(Properties properties) {
		this.properties = properties;
		this.connectionInfo = new ConnectionInfo(properties.getProperty("db.driver", "org.h2.Driver"),
				properties.getProperty("db.url"), properties.getProperty("db.user", "sa"),
				properties.getProperty("db.password", ""));
	}

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/server.properties")) {
			properties.load(in);
		}
		start(properties).jetty.join();
	}

	public static HostServer getCurrent() {
		return current;
	}

	public static synchronized HostServer start(Properties properties) throws Exception {
		System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
		HostServer host = new HostServer(properties);
		current = host;
		host.createHostTables();
		host.upgradeModule();

		host.daoModule = new HibernateDAOModule(host.connectionInfo);
		host.catalogTreeModule = new CatalogTreeModule(host.connectionInfo);
		host.stateModule = new StateModule();
		ScheduleTaskModule module = ScheduleTaskModule.getInstance();
		module.setDaoModule(host.daoModule);
		module.setStateModule(host.stateModule);
		module.setCatalogTreeModule(host.catalogTreeModule);
		ScheduleSDK.getInstance().setStateModule(host.stateModule);

		host.startWeb();
		module.activate();
		module.afterStartup();
		log.info("服务器已启动：" + host.getUrl());
		return host;
	}

	public void stop() throws Exception {
		jetty.stop();
	}

	private void createHostTables() throws SQLException {
		try (Connection conn = connectionInfo.open(); Statement stat = conn.createStatement()) {
			for (String sql : HOST_TABLES)
				stat.executeUpdate(sql);
			if (findUser("admin") == null) {
				PreparedStatement prep = conn.prepareStatement("insert into t_user(c_userid, c_username, c_useralias, c_userpwd, c_isenabled) values(?, ?, ?, ?, ?)");
				prep.setString(1, "ADMIN");
				prep.setString(2, "admin");
				prep.setString(3, "管理员");
				prep.setString(4, properties.getProperty("admin.password"));
				prep.setString(5, "1");
				prep.executeUpdate();
				prep = conn.prepareStatement("insert into t_user_role(c_roleid, c_userid) values(?, ?)");
				prep.setString(1, "ADMINS");
				prep.setString(2, "ADMIN");
				prep.executeUpdate();
				prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_restype, c_order, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?)");
				Timestamp now = new Timestamp(System.currentTimeMillis());
				prep.setString(1, "SELF_ADMIN");
				prep.setString(2, "admin");
				prep.setString(3, "管理员");
				prep.setString(4, "SELF_FOLDER");
				prep.setInt(5, 0);
				prep.setTimestamp(6, now);
				prep.setTimestamp(7, now);
				prep.executeUpdate();
				prep.close();
			}
		}
	}

	/**
	 * No stored version runs UpgradeTask_New; then each stored version runs the upgrade class named
	 * after it, until there is none.
	 */
	private void upgradeModule() throws Exception {
		try (Connection conn = connectionInfo.open()) {
			conn.setAutoCommit(false);
			String version = null;
			PreparedStatement prep = conn.prepareStatement("select c_version from t_moduleversion where c_module = ?");
			prep.setString(1, MODULE);
			ResultSet rs = prep.executeQuery();
			if (rs.next())
				version = rs.getString(1);
			prep.close();
			UpgradeTask task = upgradeTask(version == null ? "New" : version.replace('.', '_'));
			while (task != null) {
				if (!task.doUpgrade(conn, DBType.H2)) {
					conn.rollback();
					throw new IllegalStateException("模块 " + MODULE + " 升级到 " + task.getNewVersion() + " 失败");
				}
				prep = conn.prepareStatement(version == null ? "insert into t_moduleversion(c_version, c_module) values(?, ?)"
						: "update t_moduleversion set c_version = ? where c_module = ?");
				prep.setString(1, task.getNewVersion());
				prep.setString(2, MODULE);
				prep.executeUpdate();
				prep.close();
				conn.commit();
				version = task.getNewVersion();
				log.info("模块 " + MODULE + " 升级到 " + version);
				task = upgradeTask(version.replace('.', '_'));
			}
		}
	}

	private static UpgradeTask upgradeTask(String suffix) throws Exception {
		try {
			return (UpgradeTask) Class.forName(MODULE + ".upgrade.UpgradeTask_" + suffix).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void startWeb() throws Exception {
		jetty = new Server(Integer.parseInt(properties.getProperty("port", "8080")));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(properties.getProperty("contextPath", "/bioffice"));
		context.setResourceBase(properties.getProperty("webRoot", "stubs/webapp"));
		context.addEventListener(new ScheduleTaskConfiguration());
		context.addServlet(new ServletHolder(new RmiServlet(this)), "/rmi");
		context.addServlet(new ServletHolder(new ControllerServlet(this)), "/taskSchedule/controller.jsp");
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.setContentType("text/plain;charset=UTF-8");
				resp.getWriter().write("bioffice");
			}
		}), "/");
		jetty.setHandler(context);
		jetty.start();
	}

	public String getUrl() {
		return "http://localhost:" + jetty.getURI().getPort() + properties.getProperty("contextPath", "/bioffice");
	}

	public Properties getProperties() {
		return properties;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public HibernateDAOModule getDaoModule() {
		return daoModule;
	}

	public CatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public StateModule getStateModule() {
		return stateModule;
	}

	private User queryUser(String sql, String... params) {
		try (Connection conn = connectionInfo.open(); PreparedStatement prep = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				prep.setString(i + 1, params[i]);
			ResultSet rs = prep.executeQuery();
			return rs.next() ? new User(rs.getString(1), rs.getString(2)) : null;
		} catch (SQLException e) {
			log.error("查询用户失败：" + e.getMessage());
			return null;
		}
	}

	public User findUser(String userName) {
		return queryUser("select c_userid, c_username from t_user where c_username = ?", userName);
	}

	/**
	 * Only enabled users may log in.
	 */
	public User login(String userName, String password) {
		return queryUser("select c_userid, c_username from t_user where c_username = ? and c_userpwd = ? and c_isenabled = '1'",
				userName, password);
	}

	public boolean hasRole(String userId, String roleId) {
		return queryUser("select c_userid, c_roleid from t_user_role where c_userid = ? and c_roleid = ?", userId, roleId) != null;
	}
}
