/*
 * Exposes a DataEvent's untyped payload as "data", with its reported type taken from the event
 * itself rather than from the static field map.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.DataEvent;

import java.util.Map;

public final class DataEventWrapper extends EventDatagramWrapper<DataEvent> {

    public DataEventWrapper() {
        super(DataEvent.class);

        fields.put("data",Object.class);
    }

    @Override
    protected void onSetField(DataEvent event, String name, Object value) throws Exception {
        if (name.equals("data")) {
            // The payload is stored as given, with no conversion.
            event.setData(value);
        } else {
            super.onSetField(event, name, value);
        }
    }

    /**
     * Replaces the Object.class registered in the constructor with the event's payload class, so
     * field listings show the real payload type.
     */
    @Override
    protected void onGetSpecificFields(DataEvent event, Map<String, Class<?>> result) {
        result.put("data",event.getPayloadClass());
    }

    @Override
    protected Class<?> onGetSpecificFieldType(DataEvent event, String name) {
        if ( name.equals("data") ) return event.getPayloadClass();
        return super.onGetSpecificFieldType(event,name);
    }
}
