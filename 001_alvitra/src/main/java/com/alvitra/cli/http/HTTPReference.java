/*
 * Serves as the base for references to objects on the server. Each call is sent as one chain: an
 * optional first call, an optional extra call, a lookup call that selects this object by name or
 * address, and the requested method. lookup and lookupName reuse that chain with a postprocessor
 * in place of a method to test existence or fetch a name.
 */
package com.alvitra.cli.http;

import com.alvitra.sdo.AbstractNamedObject;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;

class HTTPReference extends AbstractNamedObject
{
	protected HTTPFabricConnection connection;
	protected String getMethod;
	protected FabricAddress address;
	private RemoteMethodCall additionalCall;
	/**
	 * Defaults to getModerator; setFirstCall can replace it, and null removes that step.
	 */
	private String firstCall = "getModerator";

	HTTPReference(String name, HTTPFabricConnection aConnection)
	{
		super(name);
		connection = aConnection;
	}

	HTTPReference(FabricAddress address, HTTPFabricConnection aConnection)
	{
		super(null);
		this.address = address;
		connection = aConnection;
	}

	protected void setAdditionalCall(RemoteMethodCall call)
	{
		additionalCall = call;
	}

	/**
	 * Name wins over address: for name "q1" the call is getMethod("q1"), and with neither set it
	 * has no arguments.
	 */
	protected RemoteMethodCall makeReferenceGetCall()
	{
		Object args[] = new Object[1];

		if (name != null)
			args[0] = name;
		else if (address != null)
			args[0] = address;
		else
			args = new Object[] {};

		return new RemoteMethodCall(getMethod, args);
	}


	protected Object invoke(String method, Object[] args) throws HTTPFabricException
	{
		HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();

		if (firstCall != null)
			call.pushMethodCall(new RemoteMethodCall(firstCall, new Object[] {}));

		if (additionalCall != null)
			call.pushMethodCall(additionalCall);

		// The lookup call must follow the first and extra calls and come before the method,
		// because the chain reaches this object through them.
		call.pushMethodCall(makeReferenceGetCall());
		call.pushMethodCall(new RemoteMethodCall(method, args));
		return connection.invokeRemoteCall(call, null);
	}

	protected Object invoke(String method, Object[] args, RemoteMethodCallPostprocessor postprocessor) throws HTTPFabricException
	{
		HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();

		if (firstCall != null)
			call.pushMethodCall(new RemoteMethodCall(firstCall, new Object[] {}));

		if (additionalCall != null)
			call.pushMethodCall(additionalCall);

		call.pushMethodCall(makeReferenceGetCall());

		if (method != null)
			call.pushMethodCall(new RemoteMethodCall(method, args));

		call.setPostprocessorMethodCall(postprocessor);

		return connection.invokeRemoteCall(call, null);
	}

	void setFirstCall(String value)
	{
		firstCall = value;
	}

	public boolean lookup()
	{
		Object result = invoke(null, null, RemoteMethodCallPostprocessor.IS_NULL);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		// True only when the IS_NULL postprocessor answers false, meaning the object was found; a
		// null answer counts as not found.
		return ((result != null) && !((Boolean)result).booleanValue());
	}

	public String lookupName()
	{
		Object result = invoke(null, null, RemoteMethodCallPostprocessor.GET_NAME_IF_NOT_NULL);
		HTTPFabricConnection.processServerAnswer(result, String.class);

		return (String)result;
	}
}
