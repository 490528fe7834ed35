/*
 * Exposes an ExceptionEvent's sink bytes, error code, message and severity as named fields over
 * the shared datagram fields.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.ExceptionEvent;

public final class ExceptionEventWrapper extends EventDatagramWrapper<ExceptionEvent> {

    public ExceptionEventWrapper() {
        super(ExceptionEvent.class);

        fields.put("eventSink", byte[].class);
        fields.put("errorCode", Integer.class);
        fields.put("errorMessage", String.class);
        fields.put("severity", Severity.class);
    }

    /**
     * errorCode accepts a number, which is narrowed as intValue does, or a numeric string.
     * Severity must already be a Severity.
     */
    protected void onSetField(ExceptionEvent event, String name, Object value) throws Exception {
        if (name.equals("eventSink")) {
            event.setEventSink(convertValueTo(value, byte[].class));
        } else if (name.equals("errorCode")) {
            event.setErrorCode(convertValueTo(value, Integer.class));
        } else if (name.equals("errorMessage")) {
            event.setErrorMessage(convertValueTo(value, String.class));
        } else if (name.equals("severity")) {
            event.setSeverity(convertValueTo(value, Severity.class));
        } else {
            super.onSetField(event, name, value);
        }
    }
}
