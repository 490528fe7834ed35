/*
 * Request consumer that can be bound to a reference kept in a transient field; overriding setName
 * makes it callable from this package.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventRequestConsumerImpl;
import com.alvitra.lib.dispatcher.RequestListener;

class ExchangeEventRequestConsumerImpl extends EventRequestConsumerImpl {

	transient RequestConsumerReferenceImpl reference;

	ExchangeEventRequestConsumerImpl(String name, RequestListener requestListener) {
		super(name, requestListener);
	}

	@Override
	protected void setName(String name) {
		super.setName(name);
	}

	void bind(RequestConsumerReferenceImpl reference) {
		this.reference = reference;
	}
}
