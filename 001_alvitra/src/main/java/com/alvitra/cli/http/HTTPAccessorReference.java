/*
 * Client-side proxy for an accessor held by the fabric server. Each getter sends one remote call,
 * named after itself and with no arguments, through the inherited invoke. It hands the reply and
 * the expected type to HTTPFabricConnection.processServerAnswer, then casts or unboxes the reply.
 * The class keeps no fields of its own, so every call is a fresh round trip, and two calls in a
 * row may see different server state. The constructor sets getMethod before any invoke can run.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ComponentModel;

import java.util.ArrayList;
import java.util.List;

class HTTPAccessorReference extends HTTPEntityReference implements AccessorReference
{

    HTTPAccessorReference(String name, HTTPFabricConnection connection)
    {
        super(name, connection);
        // lookupAccessor is the server method name that the inherited reference code puts into the
        // call that finds this accessor by its name before the requested method is applied.
        getMethod = "lookupAccessor";
    }

    @Override
    public String getAccessorName()
    {
        Object ret = invoke("getAccessorName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public String getNodeName()
    {
        Object ret = invoke("getNodeName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public String getComponentType()
    {
        Object ret = invoke("getComponentType", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public String getComponentName()
    {
        Object ret = invoke("getComponentName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public ComponentModel getComponentModel()
    {
        Object ret = invoke("getComponentModel", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, ComponentModel.class);
        return (ComponentModel)ret;
    }

    @Override
    public long getRequestTimeout()
    {
        // The reply is passed on as a Number rather than a Long, so any numeric wire type fits;
        // for example an Integer 30000 becomes 30000L through longValue.
        Object ret = invoke("getRequestTimeout", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Number.class);
        return ((Number)ret).longValue();
    }

    @Override
    public boolean autoSwitching()
    {
        // The cast to Boolean is unboxed to the primitive return value, so the reply has to be a
        // Boolean object.
        Object ret = invoke("autoSwitching", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        return (Boolean)ret;
    }

    @Override
    public String getSLSessionName()
    {
        Object ret = invoke("getSLSessionName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public boolean isSpecial()
    {
        Object ret = invoke("isSpecial", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        return (Boolean)ret;
    }

    @Override
    public boolean isInstant()
    {
        Object ret = invoke("isInstant", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        return (Boolean)ret;
    }

    @Override
    public boolean hasStateListener()
    {
        Object ret = invoke("hasStateListener", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        return (Boolean)ret;
    }

    @Override
    public boolean isAvailable()
    {
        Object ret = invoke("isAvailable", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        return (Boolean)ret;
    }

    @Override
    public String getActualNodeName()
    {
        Object ret = invoke("getActualNodeName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public AccessorSessionReference getSession()
    {
        Object ret = invoke("getSession", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (AccessorSessionReference)ret;
    }

    @Override
    public List<String> listBoundEventIds()
    {
        // The server answers with an Object array. Each element goes through processServerAnswer
        // as a String and is copied in order into a new ArrayList, so an empty array yields an
        // empty list that the caller may modify.
        Object ret = invoke("listBoundEventIds", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Object[].class);
        List<String> v = new ArrayList<String>();
        for(Object obj : (Object[])ret)
        {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            v.add((String)obj);
        }
        return v;
    }

}
