/*
 * Lets XMPP events be filled in by property name. The property "body" is registered as a String,
 * and other names go to EventDatagramWrapper.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.XMPPEvent;

public class XMPPEventWrapper extends EventDatagramWrapper<XMPPEvent> {

    public XMPPEventWrapper()
    {
        super(XMPPEvent.class);
        fields.put("body", String.class);
    }

    @Override
    protected void onSetField(XMPPEvent datagram, String name, Object value) throws Exception {
        // The value is converted to String before setBody is called.
        if (name.equals("body"))
            datagram.setBody((String)convertValueTo(value, String.class));
        else
            super.onSetField(datagram, name, value);
    }
}
