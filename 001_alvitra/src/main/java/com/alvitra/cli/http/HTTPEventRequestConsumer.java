/*
 * Client-side proxy for a server-side request consumer. open() asks the server to create it with
 * an HTTP event listener under the same name and the given scope. It registers this proxy under
 * that name once checkException accepts the reply.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.EventRequestConsumer;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.fabric.HTTPEventListener;

public class HTTPEventRequestConsumer extends HTTPConsumerBase implements EventRequestConsumer {

	protected FabricRequestListener listener;
	private EventScope eventScope;

	HTTPEventRequestConsumer(String consumerName, FabricRequestListener listener, EventScope eventScope, HTTPFabricConnection fabricConnection) {
		super(consumerName, null, fabricConnection);
		this.listener = listener;
		
		this.eventScope = eventScope;
		
		this.method = "getEventRequestConsumer";
	}
	
	protected void open() {
		Object [] args = new Object[3];
		args[0] = this.getName();
		args[1] = new HTTPEventListener(this.getName(), true);
		args[2] = this.eventScope;
				
		byte[] data = connection.invoke("createRequestConsumer", args, null); 	
		connection.checkException(data);
		connection.requestConsumers.put(this.getName(), this);
	}

	public FabricRequestListener getRequestListener() {
		return listener;
	}

	/**
	 * Changes only the listener held here; this method sends nothing to the server.
	 */
	public void setRequestListener(FabricRequestListener listener) {
		this.listener = listener;	
	}

}
