/*
 * Holds the settings of one event-fabric rule: which exchange operation to run, plus optional
 * macro text for the event content and the event selector. createWrapper passes the rule to
 * EventFabricRuleWrapper, which turns these strings into parameter macros and validates them.
 */
package com.alvitra.sef.network.http.server.apicustomizer.eventfabric;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;

public class EventFabricRule extends AbstractServiceEventRule implements GenericRule
{
    private EventOp eventOp;
    private String eventContentAs;
    private String eventSelector;

    /**
     * Each constant carries the text that toString returns. The wrapper builds the operation macro
     * from that text, and the accessor places it after /exchange/, so changing a string changes
     * the request path.
     */
    public static enum EventOp
    {
        RAISE_EVENT_OP("raiseEvent"),
        RAISE_REQUEST_OP("raiseRequest"),
        RECEIVE_EVENT_OP("receiveEvent"),
        RECEIVE_EVENT_NO_WAIT_OP("receiveEventNoWait");

        private String name;

        private EventOp(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public String getEventContentAs()
    {
        return eventContentAs;
    }

    public void setEventContentAs(String eventContentAs)
    {
        this.eventContentAs = eventContentAs;
    }

    public EventOp getEventOp()
    {
        return eventOp;
    }

    public void setEventOp(EventOp eventOp)
    {
        this.eventOp = eventOp;
    }

    public String getEventSelector() {
        return eventSelector;
    }

    public void setEventSelector(String eventSelector) {
        this.eventSelector = eventSelector;
    }

    @Override
    public AbstractRuleWrapper createWrapper() throws APICustomizerException
    {
        // A new wrapper is built on each call, and its constructor fails when no operation is set.
        return new EventFabricRuleWrapper(this);
    }
}
