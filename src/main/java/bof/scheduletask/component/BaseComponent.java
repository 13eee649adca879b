package bof.scheduletask.component;

import bof.scheduletask.ITaskComponent;
import bof.sdk.ClientConnector;

/**
 * Base for task components; the no-arg constructor leaves the connector null until
 * setClientConnector is called.
 */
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
}
