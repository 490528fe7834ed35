/*
 * Client-side proxy for an accessor session on the fabric server. Each getter sends one
 * argument-free remote call through the inherited invoke and hands the reply to
 * processServerAnswer with the expected type before casting it. The session can be located either
 * by name or by fabric address, and in both cases the lookup uses lookupAccessorSession.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AccessorSessionReference;

class HTTPAccessorSessionReference extends HTTPConsumerReference implements AccessorSessionReference
{

    /**
     * Locates the session by its name, while the next constructor locates it by fabric address;
     * both set the same getMethod, so only the locating key differs.
     */
    HTTPAccessorSessionReference(String name, HTTPFabricConnection connection)
    {
        super(name, connection);
        getMethod = "lookupAccessorSession";
    }

    HTTPAccessorSessionReference(FabricAddress address, HTTPFabricConnection connection)
    {
        super(address, connection);
        getMethod = "lookupAccessorSession";
    }

    @Override
    public String getSessionName()
    {
        Object ret = invoke("getSessionName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public String getAccessorComponentName()
    {
        Object ret = invoke("getAccessorComponentName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public String getAccessorName()
    {
        Object ret = invoke("getAccessorName", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, String.class);
        return (String)ret;
    }

    @Override
    public boolean isSLSession()
    {
        // The Boolean reply is unboxed to the primitive return value.
        Object ret = invoke("isSLSession", new Object[0]);
        HTTPFabricConnection.processServerAnswer(ret, Boolean.class);
        return (Boolean)ret;
    }

}
