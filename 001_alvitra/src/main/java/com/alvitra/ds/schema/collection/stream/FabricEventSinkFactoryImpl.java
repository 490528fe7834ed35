/*
 * Makes the inherited static reset of FabricEventSinkFactory reachable within this package by
 * passing the event datagram straight to it.
 */
package com.alvitra.ds.schema.collection.stream;

import com.alvitra.sdo.FabricEventSinkFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSinkException;

class FabricEventSinkFactoryImpl extends FabricEventSinkFactory
{
    protected static void reset(ImmutableEventDatagram event)
            throws FabricEventSinkException
    {
        FabricEventSinkFactory.reset(event);
    }
}
