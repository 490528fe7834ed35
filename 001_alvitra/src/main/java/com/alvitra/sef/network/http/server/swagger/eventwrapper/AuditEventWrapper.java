/*
 * Exposes an AuditEvent's audit text and severity as the fields "data" and "severity", on top of
 * the shared datagram fields.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AuditEvent;

public final class AuditEventWrapper extends EventDatagramWrapper<AuditEvent> {

    public AuditEventWrapper() {
        super(AuditEvent.class);

        fields.put("data", String.class);
        fields.put("severity", Severity.class);
    }

    /**
     * The severity value must already be a Severity, because convertValueTo has no branch that
     * turns strings into enums.
     */
    protected void onSetField(AuditEvent event, String name, Object value) throws Exception {
        if (name.equals("data")) {
            event.setAuditData(convertValueTo(value, String.class));
        } else if (name.equals("severity")) {
            event.setSeverity(convertValueTo(value, Severity.class));
        } else {
            super.onSetField(event, name, value);
        }
    }
}
