/*
 * Component reference for the component that the connection itself represents. Instead of a lookup
 * by name, every remote call is a chain that starts with an argument-free getComponentReference
 * step, followed by the requested method. Because the reference step is added here inside invoke,
 * initFirstCall clears any first call on the reference. The name passed to the parent constructor
 * is null, and getName is fetched from the server.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;

class HTTPComponentReferenceConnection extends HTTPComponentReference
{

    HTTPComponentReferenceConnection(HTTPFabricConnection connection)
    {
        super((String)null, connection);
        getMethod = "getComponentReference"; // This will never be sent to moderator
    }

    @Override
    public String getName()
    {
        // The name is asked for remotely because the constructor passes a null name to the parent.
        Object ret = invoke("getName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    protected Object invoke(String method, Object[] args) throws HTTPFabricException
    {
        // Builds a two-step chain: the component reference is resolved first, then the requested
        // method runs against it. The chain is sent with no extra options.
        HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
        call.pushMethodCall(new RemoteMethodCall("getComponentReference", new Object[0])); // No args
        call.pushMethodCall(new RemoteMethodCall(method, args));
        return connection.invokeRemoteCall(call, null);
    }

    @Override
    protected Object invoke(String method, Object[] args, RemoteMethodCallPostprocessor postprocessor) throws HTTPFabricException
    {
        HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
        call.pushMethodCall(new RemoteMethodCall("getComponentReference", new Object[0])); // No args
        // With a null method, the chain holds only the reference step. The postprocessor then
        // works on the component reference itself.
        if(method != null)
            call.pushMethodCall(new RemoteMethodCall(method, args));
        call.setPostprocessorMethodCall(postprocessor);
        return connection.invokeRemoteCall(call, null);
    }

    @Override
    void initFirstCall(HTTPReference ref)
    {
        // Clears the first call, since both invoke overrides already put getComponentReference at
        // the head of every chain.
        ref.setFirstCall(null);
    }

}
