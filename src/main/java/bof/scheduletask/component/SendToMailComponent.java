/*
 * Collects recipients and attachments, then sends them all in one message through SMTP settings
 * read from the system configuration. The constructor seeds the recipients, zip flag, subject and
 * body from the send setting, and the setters and add methods can change them before send. Files
 * are zipped when attached, not when sent, so setNeedZip must come before attachFile to take
 * effect. send expands the subject and body with getMacroString and rewrites the headers of the
 * parts after the first before sending.
 */
package bof.scheduletask.component;

import bof.net.sf.json.JSONObject;
import bof.sdk.ClientConnector;
import bof.sdk.service.systemconfig.SystemConfig;
import bof.sdk.service.systemconfig.SystemConfigService;
import bof.util.StringUtil;
import bof.util.ZipUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;

public class SendToMailComponent extends BaseComponent {
	
	private String taskName = "导出报表任务";
	private boolean needZip = false;
	private List<String> toAddress;
	
	private String mailTitle = "%TASKNAME_%DATE%TIME";
	private String mailText = "这是一个系统自动发送的邮件，所含附件是您订阅的报表。";
	
	private List<File> attachFiles;
	
	public SendToMailComponent(ClientConnector clientConnector,String sendSetting, String taskName){
		super(clientConnector);
		this.toAddress=new ArrayList<String>();
		this.attachFiles=new ArrayList<File>();
		if (StringUtil.isNullOrEmpty(taskName)) {
			taskName = "导出报表任务";
		}
		this.taskName = taskName;
		String[] tempAddress;
		try {
			// On any parse or key failure, needZip is reset and the whole setting becomes a
			// ";"-separated address list.
			JSONObject settingObj = JSONObject.fromString(sendSetting);
			this.needZip = settingObj.getBoolean("doZip");
			tempAddress = settingObj.getString("mailList").split(";");
			if (settingObj.has("title") && !StringUtil.isNullOrEmpty(settingObj.getString("title"))) {
				this.mailTitle = settingObj.getString("title");
			}
			if (settingObj.has("text") && !StringUtil.isNullOrEmpty(settingObj.getString("text"))) {
				this.mailText = settingObj.getString("text");
			}
		} catch (Exception e){
			needZip = false;
			tempAddress= sendSetting.split(";");
		}
		// split drops trailing empty strings but keeps inner ones, e.g. "p;;q" gives p, an empty
		// entry and q; send later skips the empty one.
		for (int i=0;i<tempAddress.length;i++){
			this.toAddress.add(tempAddress[i]); 
		}
	}
	
	/**
	 * 将已添加的附件发送到所有收件地址
	 */
	public boolean send() throws ScheduleTaskComponentException {
		/*
		 * SMTP邮件服务器设置从系统配置中调取
		 */
		String mailServer = "";
		String fromAddress = "";
		String password = "";
		SystemConfigService systemConfigService = new SystemConfigService(this.getClientConnector());
		List<SystemConfig> configList = systemConfigService.getSystemConfigs();
		// A repeated key takes its last value, and all three settings must be non-empty or sending
		// stops with an exception.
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
		try {
			BOFMultiPartEmail multiPartEmail = new BOFMultiPartEmail();
			multiPartEmail.setHostName(mailServer);
			multiPartEmail.setAuthentication(fromAddress, password);
			multiPartEmail.setFrom(fromAddress);
			for (String address : this.toAddress) {
				if(!StringUtil.isNullOrEmpty(address)){
					multiPartEmail.addTo(address);
				}
			}
			multiPartEmail.setCharset("GBK");
			multiPartEmail.setSubject(getMacroString(this.mailTitle));
			multiPartEmail.setMsg(getMacroString(this.mailText));
			// A directory contributes only its direct entries, one attachment each. Names are GBK
			// bytes read as ISO-8859-1, so each byte survives as one char.
			for(File file:attachFiles){
				if (file.isFile()) {
					EmailAttachment emailAttachment = new EmailAttachment();
					emailAttachment.setName(new String(file.getName().getBytes("GBK"), "iso-8859-1"));
					emailAttachment.setURL(file.toURL());
					multiPartEmail.attach(emailAttachment);
				} else {
					for (File subFile : file.listFiles()) {
						EmailAttachment emailAttachment = new EmailAttachment();
						emailAttachment.setName(new String(subFile.getName().getBytes("GBK"), "iso-8859-1"));
						emailAttachment.setURL(subFile.toURL());
						multiPartEmail.attach(emailAttachment);
					}
				}
			}
			try {
				/* 描述：设置附件mime类型 */
				MimeMultipart container = multiPartEmail.getBofContainer();
				// The loop starts at 1, so the first part is left unchanged; setMsg ran before any
				// attachment was added. Each later part is marked as unknown content sent in
				// base64.
				for ( int i = 1; i < container.getCount(); i++ ) {  
					BodyPart part = container.getBodyPart(i);  
					// 附件的mime类型  
					part.setHeader("charset", null);  
					part.setHeader("Content-Type", "content/unknown");  
					part.setHeader("Content-Transfer-Encoding", "base64");  
				}
			} catch (MessagingException e) {
				throw new ScheduleTaskComponentException(e);
			}  
			multiPartEmail.send();
			return true;
		} catch (EmailException e) {
			// An authentication failure is recognised by the cause's class name. Other failures
			// report the message plus the cause's class and text.
			if (e.getCause() != null && e.getCause().getClass().getName().equals("javax.mail.AuthenticationFailedException")) {
				throw new ScheduleTaskComponentException("无法验证，请检查邮件用户名与密码。");
			} else {
				throw new ScheduleTaskComponentException(e.getMessage() + (e.getCause() == null ? "" : e.getCause().getClass().getName() + e.getCause()));
			}
		} catch (UnsupportedEncodingException e) {
			throw new ScheduleTaskComponentException(e);
		} catch (MalformedURLException e) {
			throw new ScheduleTaskComponentException(e);
		} 
	}
	
	/**
	 * A title set here is still macro-expanded at send time.
	 */
	public void setMailTitle(String mailTitle){
		this.mailTitle=mailTitle;
	}
	public void setMailText(String mailText){
		this.mailText=mailText;
	}
	
	/**
	 * Addresses are not checked when added; empty ones are skipped in send.
	 */
	public void addOneAddress(String address){
		this.toAddress.add(address);
	}
	public void addAddresses(String[] addresses){
		this.toAddress.addAll(Arrays.asList(addresses));
	}
	/**
	 * With needZip set, the file is zipped now into its name plus ".zip" beside the source, e.g.
	 * data.csv gives data.csv.zip, and that archive is queued. A later setNeedZip does not affect
	 * files already queued.
	 */
	public void attachFile(File fromFile) throws ScheduleTaskComponentException{
		File sendFile = null ;
		if (this.needZip) {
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
		this.attachFiles.add(sendFile);
	}
	
	/**
	 * A null path is ignored; attachPaths likewise ignores a null array and passes each entry
	 * here.
	 */
	public void attachPath(String fromFile) throws ScheduleTaskComponentException{
		if(fromFile!=null){
			this.attachFile(new File(fromFile));
		}
	}
	
	public void attachPaths(String[] fromFiles) throws ScheduleTaskComponentException{
		if(fromFiles!=null){
			for(String fromFile:fromFiles){
				this.attachPath(fromFile);
			}
		}
	}
	
	private String getMacroString(String txt){
		// %TASKNAME is replaced as literal text, and %DATE and %TIME through replaceAll with eight
		// date digits and six time digits.
		String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String timeString = new SimpleDateFormat("HHmmss").format(new Date());
		txt = txt.replace("%TASKNAME", this.taskName);
		txt = txt.replaceAll("%DATE", dateString);
		txt = txt.replaceAll("%TIME", timeString);
		return txt;
	}
	
	public void setNeedZip(boolean needZip){
		this.needZip=needZip;
	}
	
}
