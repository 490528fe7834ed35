/*
 * Makes the protected static event-source helpers of FabricEventSourceFactory callable from this
 * package. These helpers coalesce a source into an event, test for it, set source data, set the id
 * and resolve annotations. Every method forwards its arguments unchanged and adds no logic of its
 * own. Results and exceptions are those of the superclass method.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.FabricEventSourceFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.exchange.FabricAddress;

class FabricEventSourceFactoryImpl extends FabricEventSourceFactory {
    /**
     * The two coalesce overloads differ only in whether the source is a component or a bare
     * FabricAddress.
     */
    protected static ImmutableEventDatagram coalesce(ImmutableEventDatagram event, FabricComponent source)
    throws FabricEventSourceException {
        return FabricEventSourceFactory.coalesce(event, source);
    }

    protected static ImmutableEventDatagram coalesce(ImmutableEventDatagram event, FabricAddress sourceAddress)
    throws FabricEventSourceException {
        return FabricEventSourceFactory.coalesce(event, sourceAddress);
    }

    protected static boolean isCoalesced(ImmutableEventDatagram event)
    throws FabricEventSourceException {
        return FabricEventSourceFactory.isCoalesced(event);
    }

    protected static void setSourceData(ImmutableEventDatagram event, AcknowledgementEvent ack)
    throws SecurityViolationException, SDOException, FabricEventSourceException {
        // Takes the source data from an acknowledgement event and declares security and SDO
        // failures besides the source exception.
        FabricEventSourceFactory.setSourceData(event, ack);
    }

    protected static void setEventId(ImmutableEventDatagram event, String eventId)
    throws SDOFormatException, FabricEventSourceException {
        // The id string is passed as given. Format checks, if any, are the superclass's and
        // surface as SDOFormatException.
        FabricEventSourceFactory.setEventId(event, eventId);
    }

    protected static void resolveAnnotations(ImmutableEventDatagram event) {
        FabricEventSourceFactory.resolveAnnotations(event);
    }
}
