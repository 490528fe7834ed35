/*
 * Base for client proxies of fabric constraints. Each proxy holds a constraint name and an
 * optional event scope. When a scope is given, it is sent together with the name in the call that
 * looks up the constraint.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;

/**
 * Base class for HTTP constraint references.
 */
public abstract class HTTPConstraintReference extends HTTPEntityReference
{
    /**
     * The scope may be null, in which case the lookup uses only the inherited name-based call.
     */
    private EventScope eventScope = null;

    HTTPConstraintReference(String constraintName, EventScope eventScope, HTTPFabricConnection connection)
    {
        super(constraintName, connection);
        this.eventScope = eventScope;
    }

    public String getDescription()
    {
        Object ret = invoke("getDescription", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    protected RemoteMethodCall makeReferenceGetCall()
    {
        // With a scope, the lookup call becomes getMethod(name, eventScope). Without one, it falls
        // back to the parent's call.
        if (eventScope != null)
        {
            Object [] args = new Object[] {name, eventScope};
            return new RemoteMethodCall(getMethod, args);
        }
        else
            return super.makeReferenceGetCall();
    }

}
