/*
 * Delivers a finished report file or folder to one destination, chosen by the send type. "FILE"
 * copies it into a directory, and "EMAIL" mails it through SMTP settings read from the system
 * configuration. The constructor reads the recipients, zip flag, subject and body once from the
 * send setting, and sendFile uses those fields on each call. buildString expands the subject and
 * body templates at send time. copyFile and copyFileOnly do the byte copy for the file route.
 */
package bof.scheduletask.component;

import bof.net.sf.json.JSONObject;
import bof.sdk.ClientConnector;
import bof.sdk.service.systemconfig.SystemConfig;
import bof.sdk.service.systemconfig.SystemConfigService;
import bof.util.StringUtil;
import bof.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

public class SendFileComponent extends BaseComponent {
	
	private String sendType;
	private String sendSetting;
	private String taskName = "导出报表任务";
	private boolean needZip = false;
	/**
	 * Filled only for the EMAIL send type, by splitting the recipient list on ";".
	 */
	private String[] toAddress;
	
	/**
	 * With this default, buildString yields the task name, an underscore, eight date digits and
	 * six time digits.
	 */
	private String mailTitle = "%TASKNAME_%DATE%TIME";
	private String mailText = "这是一个系统自动发送的邮件，所含附件是您订阅的报表。";
	
	public SendFileComponent(ClientConnector clientConnector,String sendType,String sendSetting, String taskName){
		super(clientConnector);
		this.sendType = sendType;
		this.sendSetting = sendSetting;
		if (StringUtil.isNullOrEmpty(taskName)) {
			taskName = "导出报表任务";
		}
		this.taskName = taskName;
		if (sendType.equals("EMAIL")) {
			try {
				// Expected keys are doZip and mailList, plus optional title and text; an empty
				// title or text keeps the defaults.
				JSONObject settingObj = JSONObject.fromString(sendSetting);
				this.needZip = settingObj.getBoolean("doZip");
				this.toAddress = settingObj.getString("mailList").split(";");
				if (settingObj.has("title") && !StringUtil.isNullOrEmpty(settingObj.getString("title"))) {
					this.mailTitle = settingObj.getString("title");
				}
				if (settingObj.has("text") && !StringUtil.isNullOrEmpty(settingObj.getString("text"))) {
					this.mailText = settingObj.getString("text");
				}
			} catch (Exception e){
				// Any parse or key failure lands here. needZip is reset because doZip may already
				// have been read, and the whole setting is then treated as a plain ";"-separated
				// list, e.g. "p;q" gives two recipients.
				needZip = false;
				toAddress = this.sendSetting.split(";");
			}
		}
	}
	
	/**
	 * 这是一个二选一的过程
	 * 1、发送到文件，那么this.sendSetting是发送地址
	 * 2、发送到邮件，那么this.sendSetting是发送邮件地址
	 */
	public boolean sendFile(File fromFile) throws ScheduleTaskComponentException {
		if (fromFile == null) {
			return false;
		}
		// The target keeps the source's name inside the directory named by sendSetting. An
		// existing target is deleted first, because copyFile's mkdirs fails on an existing
		// directory. A failed copy raises an exception rather than returning false.
		if (this.sendType.equals("FILE")) {
			File toFile = new File(this.sendSetting, fromFile.getName());
			if (toFile.exists()) {
				deleteFile(toFile);
			}
			if (copyFile(fromFile, toFile)) {
				return true;
			} else {
				throw new ScheduleTaskComponentException("无法导出至指定目录。");
			}
		} else if (this.sendType.equals("EMAIL")) {
			/*
			 * SMTP邮件服务器设置从系统配置中调取
			 */
			String mailServer = "";
			String fromAddress = "";
			String password = "";
			SystemConfigService systemConfigService = new SystemConfigService(this.getClientConnector());
			List<SystemConfig> configList = systemConfigService.getSystemConfigs();
			// Null entries are skipped, and if a key appears more than once the last value wins.
			for (SystemConfig config : configList) {
				if (config != null) {
					if (config.getKey().equals("EMAIL_SMTP_SERVER")) {
						mailServer = config.getValue();
					} else if (config.getKey().equals("EMAIL_USER_NAME")) {
						fromAddress = config.getValue();
					} else if (config.getKey().equals("EMAIL_USER_PASSWORD")) {
						password = config.getValue();
					}
				}
			}
			if (StringUtil.isNullOrEmpty(mailServer) || StringUtil.isNullOrEmpty(fromAddress) || StringUtil.isNullOrEmpty(password)) {
				throw new ScheduleTaskComponentException("无法取得邮件设置信息，请检查");
			}
			MultiPartEmail multiPartEmail = new MultiPartEmail();
			multiPartEmail.setHostName(mailServer);
			multiPartEmail.setAuthentication(fromAddress, password);
			File sendFile;
			if (this.needZip) {
				// The archive is written beside the source as its name plus ".zip", e.g.
				// report.xls becomes report.xls.zip, and that archive is what gets attached.
				String baseDir = fromFile.getParentFile().getAbsolutePath();  
				String zipFile = baseDir + "/" + fromFile.getName() + ".zip";  
				try {
					ZipUtil.zipFile(fromFile.getAbsolutePath(), zipFile);
					sendFile = new File(zipFile);
				} catch (Exception e) {
					throw new ScheduleTaskComponentException(e);
				}
			} else {
				sendFile = fromFile;
			}
			try {
				multiPartEmail.setFrom(fromAddress);
				for (int i=0;i<toAddress.length;i++) {
					multiPartEmail.addTo(toAddress[i]);
				}
				multiPartEmail.setCharset("GBK");
				multiPartEmail.setSubject(buildString(this.mailTitle));
				multiPartEmail.setMsg(buildString(this.mailText));
				if (sendFile.isFile()) {
					EmailAttachment emailAttachment = new EmailAttachment();
					// Encoding the name as GBK and reading the bytes back as ISO-8859-1 maps each
					// byte to one char, so the name's raw GBK bytes pass through unchanged.
					emailAttachment.setName(new String(sendFile.getName().getBytes("GBK"), "iso-8859-1"));
					emailAttachment.setURL(sendFile.toURL());
					multiPartEmail.attach(emailAttachment);
				} else {
					// For a directory, only its direct entries are attached, one attachment each,
					// with no recursion.
					for (File subFile : sendFile.listFiles()) {
						EmailAttachment emailAttachment = new EmailAttachment();
						emailAttachment.setName(new String(subFile.getName().getBytes("GBK"), "iso-8859-1"));
						emailAttachment.setURL(subFile.toURL());
						multiPartEmail.attach(emailAttachment);
					}
				}
				multiPartEmail.send();
				return true;
			} catch (EmailException e) {
				// An authentication failure is recognised by the cause's class name. Other
				// failures report the message plus the cause's class and text.
				if (e.getCause() != null && e.getCause().getClass().getName().equals("javax.mail.AuthenticationFailedException")) {
					throw new ScheduleTaskComponentException("无法验证，请检查邮件用户名与密码。");
				} else {
					throw new ScheduleTaskComponentException(e.getMessage() + (e.getCause() == null ? "" : e.getCause().getClass().getName() + e.getCause()));
				}
			} catch (MalformedURLException e) {
				throw new ScheduleTaskComponentException(e);
			} catch (UnsupportedEncodingException e) {
				throw new ScheduleTaskComponentException(e);
			} 
		}
		// Reached only when the send type is neither FILE nor EMAIL.
		return false;
	}
	
	private String buildString(String txt){
		String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String timeString = new SimpleDateFormat("HHmmss").format(new Date());
		txt = txt.replace("%TASKNAME", this.taskName);
		txt = txt.replaceAll("%DATE", dateString);
		txt = txt.replaceAll("%TIME", timeString);
		return txt;
	}
	
	/**
	 * A file is copied directly. For a directory, the target is created with mkdirs, which also
	 * returns false if it already exists, and then each child is copied, recursing into
	 * subfolders. The first failure stops the walk and leaves a partial copy.
	 */
	private boolean copyFile(File fromFile, File toFile) {
		if (fromFile.isFile()) {
			return this.copyFileOnly(fromFile, toFile);
		} else {
			if (!toFile.mkdirs()){//如果创建文件夹失败
				return false;
			}
			for (File file : fromFile.listFiles()){
				if (file.isFile()){
					if (!this.copyFileOnly(file, new File(toFile.getAbsolutePath() + "/" + file.getName()))){
						return false;
					}
				}
				else{
					if (!this.copyFile(file, new File(toFile.getAbsolutePath() + "/" + file.getName()))){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Copies through a 5120-byte buffer; both streams are closed, and any exception is printed and
	 * reported as false.
	 */
	private boolean copyFileOnly(File fromFile,File toFile) {
		try (FileInputStream input = new FileInputStream(fromFile);
				FileOutputStream output = new FileOutputStream(toFile)) {
			byte[] b = new byte[1024 * 5];
			int len;
			while ((len =input.read(b)) != -1) {
				output.write(b, 0, len);
			}
			output.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
