/*
 * Exposes a DeltaEvent's before and after images as two untyped fields whose reported type is the
 * event's payload class.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.DeltaEvent;

import java.util.Map;

public final class DeltaEventWrapper extends EventDatagramWrapper<DeltaEvent> {
    protected Object beforeImage = null;
    protected Object afterImage = null;

    public DeltaEventWrapper() {
        super(DeltaEvent.class);

        fields.put("beforeImage",Object.class);
        fields.put("afterImage",Object.class);
    }

    @Override
    protected void onSetField(DeltaEvent event, String name, Object value) throws Exception {
        // Both images are stored as given, with no conversion, so their type is whatever the
        // caller supplies.
        if (name.equals("beforeImage")) {
            event.setBeforeImage(value);
        } else if ( name.equals("afterImage") ) {
            event.setAfterImage(value);
        } else {
            super.onSetField(event,name,value);
        }
    }

    /**
     * Both images report the same payload class and override the Object.class entries from the
     * constructor.
     */
    @Override
    protected void onGetSpecificFields(DeltaEvent event, Map<String, Class<?>> result) {
        result.put("beforeImage",event.getPayloadClass());
        result.put("afterImage",event.getPayloadClass());
    }

    @Override
    protected Class<?> onGetSpecificFieldType(DeltaEvent event, String name) {
        if ( name.equals("beforeImage") ) return event.getPayloadClass();
        if ( name.equals("afterImage") ) return event.getPayloadClass();
        return super.onGetSpecificFieldType(event,name);
    }
}
