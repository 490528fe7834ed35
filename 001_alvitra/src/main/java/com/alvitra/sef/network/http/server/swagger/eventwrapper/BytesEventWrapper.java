/*
 * Exposes a BytesEvent's payload as the single byte[] field "data".
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.BytesEvent;

public final class BytesEventWrapper extends EventDatagramWrapper<BytesEvent> {

    public BytesEventWrapper() {
        super(BytesEvent.class);

        fields.put("data", byte[].class);
    }

    protected void onSetField(BytesEvent event, String name, Object value) throws Exception {
        if (name.equals("data")) {
            // A byte[] passes through unchanged. Another array is copied, and a Collection is
            // copied into a new byte[].
            event.setBytes(convertValueTo(value, byte[].class));
        } else {
            super.onSetField(event, name, value);
        }
    }
}
