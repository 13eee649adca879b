/*
 * Abstract base for task components. It holds the ClientConnector used for remote calls, set
 * through the constructor or the setter, and provides a recursive file-delete helper.
 */
package bof.scheduletask.component;

import bof.scheduletask.ITaskComponent;
import bof.sdk.ClientConnector;

import java.io.File;

public abstract class BaseComponent implements ITaskComponent {

	private ClientConnector clientConnector;
	public ClientConnector getClientConnector() {
		return clientConnector;
	}

	public void setClientConnector(ClientConnector clientConnector) {
		this.clientConnector = clientConnector;
	}
	public BaseComponent(){
		
	}
	public BaseComponent(ClientConnector clientConnector){
		this.clientConnector=clientConnector;
	}
	
	/**
	 * 删除文件，目录连同其中的内容一起删除
	 */
	protected boolean deleteFile(File file) {
		// Children are deleted first because File.delete fails on a non-empty directory. listFiles
		// returns null for a plain file, which ends the recursion. The result reports only whether
		// this file was removed.
		File[] subFiles = file.listFiles();
		if (subFiles != null) {
			for (File subFile : subFiles) {
				deleteFile(subFile);
			}
		}
		return file.delete();
	}
}
