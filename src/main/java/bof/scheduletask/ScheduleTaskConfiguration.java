/*
 * Holds schedule-task settings read from the scheduletask element of an XML config file. As a
 * servlet listener it only stores the ServletContext in a static field at startup, so the shared
 * instance from getInstance sees it even though the container creates its own listener object.
 * config must run after that: it reads the resource at configFilePath, falls back to
 * bof-config.xml in a directory named in a properties file, passes the first scheduletask element
 * and this object to XmlUtility.loadObject, then recomputes local from runAt.
 */
package bof.scheduletask;

import bof.util.CommonUtil;
import bof.util.PropertiesUtil;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScheduleTaskConfiguration implements ServletContextListener {
	private static final Logger _log = Logger.getLogger(ScheduleTaskConfiguration.class);
	
	private static ServletContext context;
	
	private static ScheduleTaskConfiguration scheduleTaskConfiguration = new ScheduleTaskConfiguration();
	
	private String runAt="local";//run schedule at local or remote.
	
	private String biofficeUrl = "http://localhost:8080/bioffice";//定时任务中，如果哪个任务引用远程地址，则biofficeUrl通过此获取。
	
	private String remoteUrl; // 调度所运行在不同服务器时的前缀
	
	private Document document = null;
	
	private String propFile = "bioffice.properties";
	
	private String configFilePath = "/WEB-INF/bof-config.xml";
	
	/**
	 * Starts true to match the default runAt of local; setRunAt and config keep it in step.
	 */
	private boolean local = true; 

	public boolean isLocal() {
		return local;
	}

	/** Gets the shared instance.
	 * 
	 * @return The shared instance.
	 */
	public static ScheduleTaskConfiguration getInstance(){
		return scheduleTaskConfiguration;
	}
	
	public void contextDestroyed(ServletContextEvent event) {

	}

	public void contextInitialized(ServletContextEvent event) {
		context = event.getServletContext();
	}
	
	/**
	 * This method is for reading the configuration information from 
	 * XML configuration file. It should be only call in the servlet's 
	 * init time.
	 */
	public void config(){
		// Without a context, set by contextInitialized, nothing is read and the defaults stay.
		if(context == null)
			return;
		InputStream inputStream = null;
		getDocumentFromContext();
		// The fallback is tried only when the context resource gave no document and the properties
		// file exists relative to the JVM working directory.
		if (document == null && new File(propFile).exists()) {
			PropertiesUtil prop = new PropertiesUtil(propFile);
			// The properties key itself comes from CommonUtil for this context; if the file has no
			// value for it, config stops with the defaults.
			String configFileKey = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
			String filePath = prop.getValue(configFileKey);
			if (filePath == null)
				return;
			try {
				inputStream = new FileInputStream(filePath+"/bof-config.xml");
				if (inputStream == null) {
					return;
				}
				document = XmlUtility.parse(inputStream);
			} catch (Exception e1) {
				_log.error("读取配置文件失败 "+e1);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Both sources failing leaves the defaults in place.
		if(document == null)
			return;
		
		Element root = document.getDocumentElement();
		Element scheduleTaskElem = (Element) root.getElementsByTagName("scheduletask").item(0);
		XmlUtility.loadObject(scheduleTaskElem, this);
		// Recomputed so local reflects the value runAt holds after loading.
		local = StringUtil.equalsIgnoreCase(runAt,"local"); 	
	}
	
	/*
	 * Read the configuration from the xml file in the servlet context.
	 */
	private void getDocumentFromContext(){
		if(context == null)
			return;
		InputStream inputStream = null;
		try{
			inputStream = context.getResourceAsStream(configFilePath);
			if(inputStream == null){
				return;
			}
			document = XmlUtility.parse(inputStream);
		}catch (Exception e1) {
			_log.error("读取"+configFilePath+"失败 "+e1);
		} finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getRunAt() {
		return runAt;
	}

	public void setRunAt(String runAt) {
		this.runAt = runAt;
		local =StringUtil.equalsIgnoreCase(runAt,"local");
	}

	public String getBiofficeUrl() {
		return biofficeUrl;
	}

	public void setBiofficeUrl(String biofficeUrl) {
		this.biofficeUrl = biofficeUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

}
