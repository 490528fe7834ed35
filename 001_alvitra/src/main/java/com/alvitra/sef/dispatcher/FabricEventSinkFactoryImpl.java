/*
 * Re-exposes the two protected static reset overloads of FabricEventSinkFactory inside this
 * package, each forwarding its argument unchanged.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.FabricEventSinkFactory;
import com.alvitra.sdo.IAbstractEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSinkException;

class FabricEventSinkFactoryImpl extends FabricEventSinkFactory {
    protected static void reset(ImmutableEventDatagram event)
    throws FabricEventSinkException {
        // Only the datagram overload declares FabricEventSinkException.
        FabricEventSinkFactory.reset(event);
    }

    protected static void reset(IAbstractEvent event) {
        FabricEventSinkFactory.reset(event);
    }
}
