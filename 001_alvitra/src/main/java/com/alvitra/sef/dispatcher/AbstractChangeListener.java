/*
 * Forwards advisory events to a dispatcher as system advisories with observable scope; until
 * setDispatcher supplies a dispatcher, onEvent drops every event, so that call must come first.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.enums.EventScope;

abstract class AbstractChangeListener
{
    FabricEventDispatcherImpl dispatcher;

    void setDispatcher(FabricEventDispatcherImpl dispatcher) throws FabricEventDispatcherException
    {
        this.dispatcher = dispatcher;
    }

    void onEvent(AdvisoryEvent evt) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
    {
        // A null dispatcher means the event is discarded silently, with no exception raised.
        if(dispatcher != null)
            dispatcher.raiseSystemAdvisory(evt, EventScope.OBSERVABLE );
    }
}
