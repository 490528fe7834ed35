package com.alvitra.cli.http;

import com.alvitra.sdo.AbstractNamedObject;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;

/**
 * Base delegator contract class for the HTTP client base consumer
 * implementation.
 *
 */
class HTTPConsumerBase extends AbstractNamedObject {
	/**
	 * HTTP fabric channel direct connection to the remote PDS.
	 */
	protected HTTPFabricConnection connection;

	/**
	 * The consumer's event selector, used to define a custom filter 
	 * based on the event type.
	 */
	protected String eventSelector;

	/**
	 * The method on which to perform an invocation on the HTTP 
	 * fabric channel for this consumer instance.
	 */
	protected String method;

	/**
	 * Creates an HTTP consumer base instance.
	 * @param name the name of the consumer
	 * @param eventSelector the event selector of the consumer
	 * @param connection HTTP fabric channel direct connection to the remote PDS.
	 */
	HTTPConsumerBase(String name, String eventSelector, HTTPFabricConnection connection) {
		// The name is passed up so that invoke can send it as the identifier of the first remote
		// call.
		super(name);
		this.eventSelector = eventSelector;
		this.connection = connection;
	}
	
	/**
	 * Gets the event filter for this consumer.
	 * @return the event filter for this consumer
	 */
	public String getEventFilter() {
		Object[] parameters = new Object[0];

		// The remote answer is handed to processServerAnswer with the expected type before the
		// cast, so the type is checked before it is returned.
		final Object result = invoke("getEventFilter", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, String.class
		);
		
		return (String) result;
	}
	
	/**
	 * Gets the event selector for this consumer.
	 * @return the event selector for this consumer
	 */
	public String getEventSelector() {
		Object[] parameters = new Object[0];
		
		final Object result = invoke("getEventSelector", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, String.class
		);
		
		return (String) result;
	}
	
	/**
	 * Sets the event selector for this consumer. The selector will be 
	 * a query string, based on which any implementing system should 
	 * deliver only event messages of the matching types.
	 * (Syntax and behavior, as well as corresponding exceptions 
	 * depend on the implementation)
	 * @param filterQuery the event selector for this consumer
	 */
	public void setEventSelector(String filterQuery) throws HTTPFabricException {
		Object[] parameters = new Object[] { filterQuery };

		// The local field is updated only after the remote call returns, so a failed invoke leaves
		// the cached selector unchanged.
		invoke("setEventSelector", parameters);
		
		this.eventSelector = filterQuery;
	}
	
	/**
	 * Closes the consumer.
	 */
	public void close() throws HTTPFabricException {
		Object[] parameters = new Object[0];
		
		invoke("close", parameters);
	}
	
	/**
	 * Gets the <code>EventScope</code> of the consumer's subject, i.e. 
	 * for which tag or component it was actually subscribed.
	 * @return the event scope of the consumer
	 */
	public EventScope getEventScope() throws HTTPFabricException {
		Object[] parameters = new Object[0];

		final Object result = invoke("getEventScope", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, EventScope.class
		);
		
		return (EventScope) result;
	}
	
	/**
	 * Returns the no-local flag of the consumer.
	 * @return true if the no-local state is set for the consumer, 
	 * false otherwise
	 */
	public boolean noLocal() throws HTTPFabricException {
		Object[] parameters = new Object[0];

		final Object result = invoke("noLocal", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, Boolean.class
		);
		
		// Unboxing the result throws a NullPointerException if the server answers with null and
		// processServerAnswer lets that through.
		return (Boolean) result;
	}

	/**
	 * Gets the name of the group to which the consumer is 
	 * registered as a member.
	 * @return the name of the group to which the consumer is 
	 * registered as a member
	 */
	public String getGroupName() throws HTTPFabricException {
		final Object[] parameters = new Object[0];
		
		final Object result = invoke("getGroupName", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, String.class
		);
		
		return (String) result;
	}
	
	/**
	 * Performs an invocation on the HTTP connection.
	 * @param methodName the name of the invoked method 
	 * @param args the arguments of the method invocation
	 * @return the value returned from the remote call
	 * @throws HTTPFabricException if the requested operation failed
	 */
	protected Object invoke(
		String methodName, Object[] args
	) throws HTTPFabricException {
		// Every call sends two chained method calls: first the lookup named by the method field
		// with this consumer's name, then the requested operation on what that lookup returns.
		HTTPFabricConnectionRemoteCall call = 
				new HTTPFabricConnectionRemoteCall();
		
		Object[] identifier = new Object[] { this.name };
		// The method field is never assigned in this class, so a subclass must set it before any
		// call or the first step names no lookup.
		call.pushMethodCall(new RemoteMethodCall(method, identifier));
		call.pushMethodCall(new RemoteMethodCall(methodName, args));

		// No second argument is passed to invokeRemoteCall; the whole result, including any error
		// the server reports, goes back to the caller unchecked.
		return this.connection.invokeRemoteCall(call, null);
	}
}
