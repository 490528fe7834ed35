/*
 * Makes FabricEventSourceFactory's static setEventId reachable within this package, passing the
 * datagram and id through and letting its format and source exceptions propagate unchanged.
 */
package com.alvitra.ds.schema.collection.stream;

import com.alvitra.sdo.FabricEventSourceFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sef.FabricEventSourceException;

class FabricEventSourceFactoryImpl extends FabricEventSourceFactory
{
    protected static void setEventId( ImmutableEventDatagram event, String eventId )
            throws SDOFormatException, FabricEventSourceException
    {
        FabricEventSourceFactory.setEventId(event,eventId);
    }
}
