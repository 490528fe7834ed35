/*
 * Exchange event publisher that can also add a named object to, or remove it from, the dispatcher
 * for an endpoint.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.NamedObject;

interface ClientExchangeEventPublisher extends ExchangeEventPublisher {

	void addToDispatcher(EndpointReferenceImpl endpoint, NamedObject object, boolean updateLocalRefsOnly) throws Exception;

	void removeFromDispatcher(EndpointReferenceImpl endpoint, NamedObject object);

}
