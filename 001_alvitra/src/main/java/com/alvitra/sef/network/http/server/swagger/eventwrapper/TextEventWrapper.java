/*
 * Lets text events be filled in by property name. The exposed property "data" holds the event's
 * text, and other names go to EventDatagramWrapper.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.TextEvent;

public final class TextEventWrapper extends EventDatagramWrapper<TextEvent> {
    public TextEventWrapper()
    {
        super(TextEvent.class);
        fields.put("data", String.class);
    }

    @Override
    protected void onSetField(TextEvent datagram, String name, Object value) throws Exception {
        // The property is named "data" but is written through setText after conversion to String.
        if (name.equals("data"))
            datagram.setText((String)convertValueTo(value, String.class));
        else
            super.onSetField(datagram, name, value);
    }
}
