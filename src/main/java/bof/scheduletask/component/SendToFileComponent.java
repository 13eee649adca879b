/*
 * Copies a report file or folder to a destination named by the send setting and remembers where it
 * landed; getFile returns that location after a successful sendFile.
 */
package bof.scheduletask.component;

import bof.net.sf.json.JSONObject;
import bof.sdk.ClientConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SendToFileComponent extends BaseComponent {
	
	private String sendSetting;
	
	private String fileName = null;
	private String filePath = null;
	
	private File targetFile;
	
	public SendToFileComponent(ClientConnector clientConnector,String sendSetting){
		super(clientConnector);
		this.sendSetting = sendSetting;
	}
	
	/**
	 * this.sendSetting为JSON时从中读取文件名与路径，否则即为目标路径
	 */
	public boolean sendFile(File fromFile) throws ScheduleTaskComponentException {
		if (fromFile == null) {
			return false;
		}
		// A setting starting with "{" is read as JSON with filename and path keys, e.g. filename
		// a.xls and path out give out/a.xls. Any other setting is the target directory, and the
		// source's name is kept.
		if (this.sendSetting.startsWith("{")) {
			try {
				JSONObject settingObj = JSONObject.fromString(sendSetting);
				this.fileName = settingObj.getString("filename");
				this.filePath = settingObj.getString("path");
			} catch (Exception e) {
				throw new ScheduleTaskComponentException("无法解析发送文件名与路径");
			}
		} else{
			this.fileName = fromFile.getName();
			this.filePath = this.sendSetting;
		}
		File toFile = new File(this.filePath, this.fileName);
		// An existing target is removed first, since copyFile's mkdirs returns false for a
		// directory that already exists.
		if (toFile.exists()) {
			deleteFile(toFile);		
		}
		if (copyFile(fromFile, toFile)) {
			// Set only on success. After a failure, getFile still returns the previous target, or
			// null.
			this.targetFile=toFile;
			return true;
		} else {
			throw new ScheduleTaskComponentException("无法导出至指定目录。");
		}
	}
	
	/**
	 * Recursive copy that stops at the first file or folder it cannot copy.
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
	public File getFile(){
		return this.targetFile;
	}
}
