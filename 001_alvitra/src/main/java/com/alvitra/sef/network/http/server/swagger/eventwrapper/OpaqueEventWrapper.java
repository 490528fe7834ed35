/*
 * Exposes an OpaqueEvent's key, group, durability and untyped payload. It extends the eventId
 * wrapper directly, so names such as correlationId or expiration are rejected here as unknown
 * fields.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.OpaqueEvent;

import java.util.Map;

public class OpaqueEventWrapper extends ImmutableEventDatagramWrapper<OpaqueEvent> {

    public OpaqueEventWrapper() {
        super(OpaqueEvent.class);

        fields.put("eventKey", String.class);
        fields.put("eventGroupId", String.class);
        fields.put("durable",Boolean.class);
        fields.put("data",Object.class);
    }

    @Override
    protected void onSetField(OpaqueEvent event, String name, Object value) throws Exception {
        // The payload is stored unconverted. eventKey and eventGroupId use toString, so a null
        // value throws NullPointerException.
        if (name.equals("data")) {
            event.setData(value);
        } else if (name.equals("durable")) {
            event.setDurable(convertValueTo(value, Boolean.class));
        } else if (name.equals("eventKey")) {
            event.setEventKey(value.toString());
        } else if (name.equals("eventGroupId")) {
            event.setEventGroupId(value.toString());
        } else {
            super.onSetField(event, name, value);
        }
    }

    /**
     * Reports the event's payload class in place of the Object.class registered in the
     * constructor.
     */
    @Override
    protected void onGetSpecificFields(OpaqueEvent event, Map<String, Class<?>> result) {
        result.put("data",event.getPayloadClass());
    }

    @Override
    protected Class<?> onGetSpecificFieldType(OpaqueEvent event, String name) {
        if ( name.equals("data") ) return event.getPayloadClass();
        return super.onGetSpecificFieldType(event, name);
    }
}
