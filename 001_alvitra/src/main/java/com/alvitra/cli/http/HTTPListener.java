/*
 * Base class for event listeners that can be bound to only one consumer name. Binding again to the
 * same name is allowed, and a different name throws.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.FabricEventListener;

public abstract class HTTPListener implements FabricEventListener {

	protected String consumer;
	
	void setConsumer(String consumer) throws HTTPFabricException {
		if (this.consumer != null && !this.consumer.equals(consumer)) {
			throw new HTTPFabricException("The listener is already used by consumer: " + this.consumer);
		}
		this.consumer = consumer;		
	}
}
