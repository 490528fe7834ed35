/*
 * Client-side proxy for a component on the fabric server. Each method sends one remote call
 * through the inherited invoke, passing the component's own argument where it takes one. It hands
 * the reply to HTTPFabricConnection.processServerAnswer with the expected type, then casts or
 * unboxes it. List results arrive as Object arrays, and each element is handed over as a String
 * before it is copied into a fresh ArrayList. The component is located on the server through
 * lookupComponent, either by name or by fabric address. No results are cached, so each call
 * reflects the server's state at that moment.
 */
package com.alvitra.cli.http;

import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.security.SecurityContext;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP class implementing {@link ComponentReference} interface.
 */
class HTTPComponentReference extends HTTPComponentReferenceBase implements ComponentReference
{

    HTTPComponentReference(String name, HTTPFabricConnection connection)
    {
        super(name, connection);
        // Sets the server lookup method name used to find this component. Subclasses may replace
        // it after this constructor returns.
        getMethod = "lookupComponent";
    }

    /**
     * Same as the name constructor, but the component is located by fabric address.
     */
    HTTPComponentReference(FabricAddress fabricAddress, HTTPFabricConnection connection)
    {
        super(fabricAddress, connection);
        getMethod = "lookupComponent";
    }

    @Override
    public String getDescription()
    {
        Object ret = invoke("getDescription", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public ComponentModel getModel()
    {
        Object ret = invoke("getModel", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, ComponentModel.class);
        return (ComponentModel)ret;
    }

    @Override
    public long getTimestamp()
    {
        Object ret = invoke("getTimestamp", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, long.class);
        return (Long)ret;
    }

    @Override
    public String getOwnerName()
    {
        Object ret = invoke("getOwnerName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public SecurityContext getSecurityContext() throws HTTPFabricException
    {
        Object ret = invoke("getSecurityContext", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, SecurityContext.class);
        return (SecurityContext)ret;
    }

    @Override
    public boolean hasBoundEventIds() throws HTTPFabricException
    {
        Object ret = invoke("hasBoundEventIds", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        // booleanValue makes the unboxing explicit; the result matches the plain casts used
        // elsewhere.
        return ((Boolean)ret).booleanValue();
    }

    @Override
    public boolean isBoundEventId(String eventId)
    {
        // The event id is sent as the single argument of the remote call.
        Object ret = invoke("isBoundEventId", new Object [] {eventId});
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        return (Boolean)ret;
    }

    @Override
    public List<String> listBoundEventIds()
    {
        Object ret = invoke("listBoundEventIds", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Object[].class);
        List<String> list = new ArrayList<String>();
        for(Object obj : (Object[])ret)
        {
            HTTPFabricConnection.processServerAnswer(obj, String.class);
            list.add((String)obj);
        }
        return list;
    }

    @Override
    public ExceptionStrategy getExceptionStrategy()
    {
        Object ret = invoke("getExceptionStrategy", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, ExceptionStrategy.class);
        return (ExceptionStrategy)ret;
    }

    @Override
    public boolean isGroupMember(String groupName)
    {
        // The group name is sent as the single argument, and the server decides membership.
        Object ret = invoke("isGroupMember", new Object [] {groupName});
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        return (Boolean)ret;
    }

    @Override
    public List<String> listGroups()
    {
        Object ret = invoke("listGroups", new Object[0]);
        // An empty array from the server gives an empty list. The order of the server's array is
        // kept.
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
