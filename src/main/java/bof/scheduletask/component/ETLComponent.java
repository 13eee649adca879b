/*
 * Task component that fills a table's data by calling fillData on the remote UnionDataService
 * through the client connector.
 */
package bof.scheduletask.component;

import bof.sdk.ClientConnector;
import bof.sdk.InvokeResult;

public class ETLComponent extends BaseComponent {

	public ETLComponent(ClientConnector clientConnector) {
		super(clientConnector);
	}

	/**
	 * 填充数据
	 */
	public boolean fillData(String tableId){
		// The table id is the only argument, and success is read from the returned InvokeResult.
		InvokeResult invokeResult = getClientConnector().remoteInvoke("UnionDataService", "fillData", new Object[]{tableId});
		return invokeResult.isSucceed();
	}
}
