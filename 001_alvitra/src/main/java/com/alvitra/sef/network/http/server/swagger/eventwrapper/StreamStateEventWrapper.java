/*
 * Lets stream state events be filled in by property name. Registers the type of streamState,
 * stateMessage and streamPosition, and routes any other name to EventDatagramWrapper.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.enums.StreamState;
import com.alvitra.sdo.event.StreamStateEvent;

public class StreamStateEventWrapper extends EventDatagramWrapper<StreamStateEvent> {

    public StreamStateEventWrapper() {
        super(StreamStateEvent.class);
        fields.put("streamState", StreamState.class);
        fields.put("stateMessage", String.class);
        fields.put("streamPosition", Long.class);
    }

    @Override
    protected void onSetField(StreamStateEvent datagram, String name, Object value) throws Exception {
        // Each known name is converted to its registered type before the setter is called. For
        // example, streamPosition becomes a Long.
        if (name.equals("streamState"))
            datagram.setStreamState((StreamState) convertValueTo(value, StreamState.class));
        else if (name.equals("stateMessage"))
            datagram.setStateMessage((String) convertValueTo(value, String.class));
        else if (name.equals("streamPosition"))
            datagram.setStreamPosition((Long) convertValueTo(value, Long.class));
        else super.onSetField(datagram, name, value);
    }
}
