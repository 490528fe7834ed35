/*
 * Maps the writable fields of an AcknowledgementEvent onto its setters, converting each incoming
 * value to the type registered for that name in the constructor. Names this class does not handle
 * fall through to EventDatagramWrapper's shared fields and finally to the eventId check.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.event.AcknowledgementEvent;

import java.util.Date;

public final class AcknowledgementEventWrapper extends EventDatagramWrapper<AcknowledgementEvent> {

    public AcknowledgementEventWrapper() {
        super(AcknowledgementEvent.class);

        fields.put("correlationEventTimeStamp", Date.class);
        fields.put("correlationEventExpiration", Long.class);
        fields.put("correlationEventId", String.class);
        fields.put("onAcknowledgeAction", AcknowledgeAction.class);
        fields.put("recipientId", String.class);
        fields.put("data", Object.class);
    }

    /**
     * Converts before any null check, so a null value reaches these setters as null.
     * "onAcknowledgeAction" feeds setAction, "recipientId" feeds setRecipientID, and "data" is
     * stored with no conversion at all.
     */
    protected void onSetField(AcknowledgementEvent event, String name, Object value) throws Exception {
        if (name.equals("correlationEventTimeStamp")) {
            event.setCorrelationEventTimeStamp(convertValueTo(value, Date.class));
        } else if (name.equals("correlationEventExpiration")) {
            event.setCorrelationEventExpiration(convertValueTo(value, Long.class));
        } else if (name.equals("correlationEventId")) {
            event.setCorrelationEventId(convertValueTo(value, String.class));
        } else if (name.equals("onAcknowledgeAction")) {
            event.setAction(convertValueTo(value, AcknowledgeAction.class));
        } else if (name.equals("recipientId")) {
            event.setRecipientID(convertValueTo(value, String.class));
        } else if (name.equals("data")) {
            event.setData(value);
        } else {
            super.onSetField(event, name, value);
        }
    }
}
