/*
 * Lets XML events be filled in by property name. The single property "xml" is registered as a
 * String, and other names go to EventDatagramWrapper.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.XMLEvent;

public class XMLEventWrapper extends EventDatagramWrapper<XMLEvent> {
    public XMLEventWrapper()
    {
        super(XMLEvent.class);
        fields.put("xml", String.class);
    }

    @Override
    protected void onSetField(XMLEvent datagram, String name, Object value) throws Exception {
        // The value is converted to String before setXML.
        if (name.equals("xml"))
            datagram.setXML((String)convertValueTo(value, String.class));
        else
            super.onSetField(datagram, name, value);
    }
}
