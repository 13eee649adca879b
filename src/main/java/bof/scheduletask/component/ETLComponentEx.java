/*
 * ETLComponent variant that reads the table id from a shared context map and writes progress text
 * back under "message".
 */
package bof.scheduletask.component;

import bof.sdk.ClientConnector;

import java.util.Map;

public class ETLComponentEx extends ETLComponent {

	private Map context;
	public ETLComponentEx(ClientConnector clientConnector,Map context) {
		super(clientConnector);
		this.context = context;
	}
	
	/**
	 * 填充数据
	 */
	public boolean fillTableData(){
		context.put("message", "准备执行填充数据");
		// tableId must be stored as a String; the final message says whether filling that id
		// succeeded or failed.
		String tableId = (String) context.get("tableId");
		boolean result = fillData(tableId);
		context.put("message", "数据填充临时表 "+tableId+(result?" 成功":" 失败"));
		return result;
	}
	
}
