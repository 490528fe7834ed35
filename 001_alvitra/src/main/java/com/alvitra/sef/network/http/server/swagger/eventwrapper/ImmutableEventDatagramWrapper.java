/*
 * Root of the onSetField chain. It registers eventId as read-only, and any name not handled by a
 * subclass ends here as an error.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.ImmutableEventDatagram;

public abstract class ImmutableEventDatagramWrapper<T extends ImmutableEventDatagram> extends EventWrapper<T> {

    protected ImmutableEventDatagramWrapper(Class<T> clazz) {
        super(clazz);

        fields.put("eventId",String.class);
    }

    /**
     * eventId may only be "set" to its current value, compared with equals. A non-String such as
     * Integer 5 never matches an id of "5" and throws.
     */
    protected void onSetField(T event, String name, Object value) throws Exception {
        if (name.equals("eventId")) {
            if (!event.getEventId().equals(value)) {
                throw new IllegalArgumentException("Failed to reset eventId from [" + event.getEventId() + "] to [" + value + "].");
            }
        } else {
            throw new IllegalArgumentException("Unknown field '" + name+"'.");
        }
    }
}
