/*
 * Acts as the client-side proxy for the fabric's moderator over an HTTP fabric connection. Each
 * query is sent as a remote call chain that starts with getModerator and is followed by the
 * queried method. The answer is passed to HTTPFabricConnection.processServerAnswer with the
 * expected class and then cast. Name lists are either copied into string lists or wrapped into
 * reference objects that share this connection. Lookups build a reference first and return null
 * when the server finds nothing.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.DomainConstraintReference;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.RangeConstraintReference;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Built with a null name, because the moderator is reached by getModerator alone rather than by a
 * named lookup.
 */
class HTTPModerator extends HTTPFabricNodeReferenceBase implements Moderator
{
	HTTPModerator(HTTPFabricConnection connection)
	{
		super((String)null, connection);
	}

	@Override public String getDomain() throws HTTPFabricException
	{
		Object result = invoke("getDomain", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, String.class);
		return (String)result;
	}

	@Override public FabricNodeReference getFabricNode() throws HTTPFabricException
	{
		// resolves the name of the moderator's own node and wraps it in a reference
		HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
		// The three calls form one request: the moderator, then its node, then that node's name,
		// so only a string comes back.
		call.pushMethodCall(new RemoteMethodCall("getModerator", new Object[] {}));
		call.pushMethodCall(new RemoteMethodCall("getFabricNode", new Object[] {}));
		call.pushMethodCall(new RemoteMethodCall("getName", new Object[] {}));
		Object result = connection.invokeRemoteCall(call, null);
		HTTPFabricConnection.processServerAnswer(result, String.class);
		String nodeName = (String)result;
		// The returned reference carries only the name and is not looked up here.
		return new HTTPFabricNodeReference(nodeName, connection);
	}

	@Override public List<FabricNodeReference> getFabricNodes() throws HTTPFabricException
	{
		// Costs one remote call for the names; every name becomes an unchecked
		// HTTPFabricNodeReference, and an empty answer gives an empty list.
		return listFabricNodes().stream().map(n -> new HTTPFabricNodeReference(n, connection)).collect(Collectors.toCollection(() -> new ArrayList<>()));
	}

	@Override public List<String> listFabricNodes() throws HTTPFabricException
	{
		Object result = invoke("listFabricNodes", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		List<String> list = new ArrayList<>();

		// Each element is checked as a String before it is added, so an answer of two names gives
		// two entries in array order.
		for (Object o: (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(o, String.class);
            list.add((String)o);
        }

		return list;
	}

	@Override public FabricNodeReference lookupFabricNode(FabricAddress address) throws HTTPFabricException
	{
		// This reference is addressed rather than named, so its lookup step passes the address,
		// and lookupName asks for the name of what that address resolves to.
		HTTPFabricNodeReference ref = new HTTPFabricNodeReference(address, connection);
		String name = ref.lookupName();

		// A null name means the address resolved to nothing; on success a fresh name-based
		// reference is returned, so its later calls select the node by name instead of by address.
		if (name != null)
			return new HTTPFabricNodeReference(name, connection);
		else
			return null;
	}

	@Override public FabricNodeReference lookupFabricNode(String nodeName) throws HTTPFabricException
	{
		HTTPFabricNodeReference ref = new HTTPFabricNodeReference(nodeName, connection);

		// The reference built here is returned as is once lookup confirms a node of that name
		// exists, otherwise null.
		if (ref.lookup())
			return ref;
		else
			return null;
	}

	@Override public List<DomainConstraintReference> getDomainConstraints()
	{
		// The GET_NAMES_FROM_LIST postprocessor is attached and the answer is read as an array of
		// names; each becomes a domain constraint reference with no separate existence check.
		Object result = invoke("getDomainConstraints", new Object[] {}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		ArrayList<DomainConstraintReference> refs = new ArrayList<>();

		for(Object o: (Object[])result)
		{
			HTTPFabricConnection.processServerAnswer(o, String.class);
			refs.add(new HTTPDomainConstraintReference((String)o, connection));
		}

		return refs;
	}

	@Override public List<DomainConstraintReference> getDomainConstraints(String namePattern)
	{
		// Differs from the unfiltered variant only in sending namePattern as the single argument;
		// how the pattern matches is decided on the server.
		Object result = invoke("getDomainConstraints", new Object[] {namePattern}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		ArrayList<DomainConstraintReference> refs = new ArrayList<>();

		for(Object o: (Object[])result)
		{
			HTTPFabricConnection.processServerAnswer(o, String.class);
			refs.add(new HTTPDomainConstraintReference((String)o, connection));
		}

		return refs;
	}

	@Override public DomainConstraintReference lookupDomainConstraint(String constraintName)
	{
		HTTPDomainConstraintReference ref = new HTTPDomainConstraintReference(constraintName, connection);

		if (ref.lookup())
			return ref;
		else
			return null;
	}

	@Override public List<RangeConstraintReference> getRangeConstraints()
	{
		Object result = invoke("getRangeConstraints", new Object[] {}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		ArrayList<RangeConstraintReference> refs = new ArrayList<>();

		for(Object o: (Object[])result)
		{
			HTTPFabricConnection.processServerAnswer(o, String.class);
			refs.add(new HTTPRangeConstraintReference((String)o, connection));
		}

		return refs;
	}

	@Override public List<RangeConstraintReference> getRangeConstraints(String namePattern)
	{
		Object result = invoke("getRangeConstraints", new Object[] {namePattern}, RemoteMethodCallPostprocessor.GET_NAMES_FROM_LIST);
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		ArrayList<RangeConstraintReference> refs = new ArrayList<>();

		for(Object o: (Object[])result)
		{
			HTTPFabricConnection.processServerAnswer(o, String.class);
			refs.add(new HTTPRangeConstraintReference((String)o, connection));
		}

		return refs;
	}

	@Override public RangeConstraintReference lookupRangeConstraint(String constraintName)
	{
		// Returns the reference only if the server's lookupRangeConstraint finds a constraint of
		// that name, else null.
		HTTPRangeConstraintReference ref = new HTTPRangeConstraintReference(constraintName, connection);

		if (ref.lookup())
			return ref;
		else
			return null;
	}

	@Override public List<String> listDomainConstraints()
	{
		Object result = invoke("listDomainConstraints", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		List<String> list = new ArrayList<>();

		for (Object o: (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(o, String.class);
            list.add((String)o);
        }

		return list;
	}

	@Override public List<String> listRangeConstraints()
	{
		Object result = invoke("listRangeConstraints", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		List<String> list = new ArrayList<>();

		for (Object o: (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(o, String.class);
            list.add((String)o);
        }

		return list;
	}

	@Override public List<String> listClusters()
	{
		Object result = invoke("listClusters", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		List<String> list = new ArrayList<>();

		for (Object o: (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(o, String.class);
            list.add((String)o);
        }

		return list;
	}

	@Override public List<String> listFabricNodesInCluster(String clusterName)
	{
		// The cluster name is the only argument, and every element of the answer must be a String.
		Object result = invoke("listFabricNodesInCluster", new Object[] {clusterName});
		HTTPFabricConnection.processServerAnswer(result, Object[].class);

		List<String> list = new ArrayList<>();

		for (Object o: (Object[])result)
		{
			HTTPFabricConnection.processServerAnswer(o, String.class);
			list.add((String)o);
		}

		return list;
	}

	@Override public EventFlowMap getEventFlowMap(boolean downstream)
	{
		// The downstream flag is forwarded, and the map itself is the answer object, cast after
		// the check against EventFlowMap.
		Object result = invoke("getEventFlowMap", new Object[] {downstream});
		HTTPFabricConnection.processServerAnswer(result, EventFlowMap.class);

		return (EventFlowMap) result;
	}

	@Override protected Object invoke(String method, Object[] args) throws HTTPFabricException
	{
		// Applies the method straight to the moderator: getModerator, then the method, with no
		// reference lookup step in between.
		HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
		call.pushMethodCall(new RemoteMethodCall("getModerator", new Object[] {}));
		call.pushMethodCall(new RemoteMethodCall(method, args));
		return connection.invokeRemoteCall(call, null);
	}

	@Override protected Object invoke(String method, Object[] args, RemoteMethodCallPostprocessor postprocessor) throws HTTPFabricException
	{
		HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
		call.pushMethodCall(new RemoteMethodCall("getModerator", new Object[] {}));
		// With a null method the postprocessor acts on the moderator itself instead of on a method
		// result.
		if (method != null)
			call.pushMethodCall(new RemoteMethodCall(method, args));
		call.setPostprocessorMethodCall(postprocessor);

		return connection.invokeRemoteCall(call, null);
	}
}
