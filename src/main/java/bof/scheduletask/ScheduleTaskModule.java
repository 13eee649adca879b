/*
 * Singleton module that plugs the scheduling subsystem into the framework. activate registers the
 * task, schedule and log classes with the DAO module, loads configuration, picks a local or remote
 * runner agent and creates the shared thread pool. setCatalogTreeModule registers DAOs, element
 * and folder types, and the importer and exporter with the catalog tree. afterStartup sets the
 * SCHEDULEADMIN password: it rotates it in the database in local mode and clears it in remote
 * mode, then loads schedules through the runner agent. setDaoModule must come before activate, and
 * activate before afterStartup, because each uses what the previous one set.
 */
package bof.scheduletask;

import bof.catalogtree.ICatalogTreeModule;
import bof.connectionpool.IConnectionInfo;
import bof.framework.IFrameworkListener;
import bof.framework.IModule;
import bof.repository.IDAOModule;
import bof.scheduletask.repository.Schedule;
import bof.scheduletask.repository.ScheduleLog;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.repository.Task;
import bof.scheduletask.repository.TaskLog;
import bof.scheduletask.runneragent.LocalRunnerAgent;
import bof.scheduletask.runneragent.RemoteRunnerAgent;
import bof.state.IStateModule;
import bof.util.UUIDGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ScheduleTaskModule implements IModule,IFrameworkListener {
	
	private static final Logger logger=Logger.getLogger(ScheduleTaskModule.class);
	
	/**
	 * Created eagerly; getInstance always returns this one instance.
	 */
	private static ScheduleTaskModule scheduleTaskModule = new ScheduleTaskModule();
	protected ScheduleTaskModule(){};
	/**
	 * Replaced by changePassword after a successful update, or by the remote agent's value in
	 * getScheduleAdminPassword.
	 */
	private String password="PASSWORD_PLACEHOLDER";
	public static ScheduleTaskModule getInstance(){
		return scheduleTaskModule;
	}
	private IDAOModule daoModule;
	private ICatalogTreeModule catalogTreeModule;
	private IStateModule stateModule;
	private IRunnerAgent runnerAgent;
	private ScheduleLogModule scheduleLogModule;
	private ExecutorService threadPool;
	
	public void activate(){
		daoModule.addPOJOClass(Task.class);
		daoModule.addPOJOClass(Schedule.class);
		daoModule.addPOJOClass(TaskLog.class);
		daoModule.addPOJOClass(ScheduleLog.class);
		this.scheduleLogModule = ScheduleLogModule.getInstance();
		// config must run first, because isLocal and getRemoteUrl below read what it loads.
		ScheduleTaskConfiguration.getInstance().config();
		
		if(ScheduleTaskConfiguration.getInstance().isLocal()){
			runnerAgent = LocalRunnerAgent.getInstance();
		}else{
			runnerAgent = RemoteRunnerAgent.getInstance();
			((RemoteRunnerAgent)runnerAgent).setRemoteServer(ScheduleTaskConfiguration.getInstance().getRemoteUrl());
		}
		// Fixed at 20 threads and shared through getThreadPool; it stays null until activate runs.
		this.threadPool = Executors.newFixedThreadPool(20);
	}
	
	/**
	 * Generates a new password, writes it to the SCHEDULEADMIN row of t_user while also enabling
	 * that user, and keeps it in the field only if the update succeeds.
	 */
	private void changePassword() {
		String newPassword = "2"+UUIDGenerator.generate();
		IConnectionInfo info = daoModule.getRepository().getConnectionInfo();
		Connection conn = null;
		Statement stat = null;
		// URLs prefixed "JNDI:" name a DataSource; any other URL is opened through DriverManager
		// once the driver class is loaded.
		if(!info.getUrl().startsWith("JNDI:")){
			try {
				Class.forName(info.getDriver());
			} catch (ClassNotFoundException e1) {
				logger.error("无法修改 scheduleAdmin密码 ："+e1.getMessage());
			}
		}
		try {
			if(!info.getUrl().startsWith("JNDI:")){
				conn = DriverManager.getConnection(info.getUrl(),info.getUser(),info.getPassword());
			}else{
				InitialContext cxt = new InitialContext();
			     // The prefix is stripped before lookup, e.g. "JNDI:jdbc/x" looks up "jdbc/x".
			     DataSource ds = ( DataSource )cxt.lookup(info.getUrl().substring("JNDI:".length()));
			     conn = ds.getConnection();
			}
			stat = conn.createStatement();
			// Only exactly one updated row counts as success; zero or several rows leave the
			// previous password in the field.
			boolean success = stat.executeUpdate("update t_user set c_userpwd='"+newPassword+"',c_isenabled='1' where c_userid='SCHEDULEADMIN'")==1;
			if(success){
				password = newPassword;
			}
		} catch (SQLException e) {
			logger.error("无法修改 scheduleAdmin密码 ："+e.getMessage());
		} catch (NamingException e) {
			logger.error("无法修改 scheduleAdmin密码 ："+e.getMessage());
		}finally{
			if(stat!=null){
				try{
					stat.close();
				}catch(Exception e1){
					
				}
			}
			if(conn!=null){
				try{
					conn.close();
				}catch(Exception e){
					
				}
			}
		}
	}

	public String getBiofficeUrl(){
		return ScheduleTaskConfiguration.getInstance().getBiofficeUrl();
	}
	
	/**
	 * In remote mode this asks the agent on every call and overwrites the field; in local mode it
	 * returns the password that changePassword set.
	 */
	public String getScheduleAdminPassword(){
		if(!ScheduleTaskConfiguration.getInstance().isLocal()){
			password = ((RemoteRunnerAgent)runnerAgent).getPassword();
		}
		return password;
	}
	
	/**
	 * Any failure in the agent's init is caught and logged, so startup continues with no schedules
	 * loaded.
	 */
	public void loadAll(){
		try{
			runnerAgent.init();
			logger.info("加载计划完毕");
		}catch(Exception e){
			logger.info("没有加载到任何计划 "+e);
		}
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	/**
	 * Registration runs as soon as the catalog tree is injected: TASK and SCHEDULE get DAOs and
	 * become non-child element types, while TASKS and SCHEDULES become folder types.
	 */
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
		this.catalogTreeModule.registerDAO("TASK", ScheduleTaskDAOFactory.getTaskDAO());
		this.catalogTreeModule.registerDAO("SCHEDULE", ScheduleTaskDAOFactory.getScheduleDAO());
		this.catalogTreeModule.registerNonChildElementType("TASK");
		this.catalogTreeModule.registerNonChildElementType("SCHEDULE");
		this.catalogTreeModule.registerNonChildElementType("SCHEDULEMANAGE");
		this.catalogTreeModule.registerFolderType("TASKS");
		this.catalogTreeModule.registerFolderType("SCHEDULES");
		
		catalogTreeModule.registerExporter(new ScheduleTaskImporter(catalogTreeModule), new ScheduleTaskExporter(catalogTreeModule));
	}

	public IRunnerAgent getRunnerAgent() {
		return runnerAgent;
	}

	public void setRunnerAgent(IRunnerAgent agent) {
		this.runnerAgent = agent;
	}

	public void afterStartup() {
		if(ScheduleTaskConfiguration.getInstance().isLocal()){
			changePassword();
		}else{
			// In remote mode the field stays empty until getScheduleAdminPassword fetches the
			// password from the agent.
			password = "";
		}
		// Schedules are loaded only after the password step above has finished.
		loadAll();
	}
	
	/**
	 * 提交框架
	 */
	public void doCommit(){
		daoModule.doCommit();
	}

	public ScheduleLogModule getScheduleLogModule() {
		return scheduleLogModule;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}
	
}
