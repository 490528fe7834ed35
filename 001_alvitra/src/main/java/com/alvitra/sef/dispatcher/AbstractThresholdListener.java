/*
 * Base for threshold listeners that raise advisories as global system events through a
 * RuntimeExchange injected by init.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sef.enums.EventScope;

/**
 * Base class for threshold listeners raising system advisories.
 */
public abstract class AbstractThresholdListener {
    private RuntimeExchange exchange;

    protected AbstractThresholdListener() {
    }

    void init(RuntimeExchange exchange) {
        this.exchange = exchange;
    }

    /**
     * Requires init first; failures, including a missing exchange, are logged with the event id
     * and swallowed.
     */
    protected void raiseAdvisory(AdvisoryEvent advisory) {
        try {
            exchange.raiseSystemAdvisory(advisory, EventScope.GLOBAL, true);
        } catch (Exception ex) {
            Trace.logException(this, ex, true);
            Trace.logError(this, "Raising '" + advisory.getEventId() + "' failed.");
        }
    }
}
