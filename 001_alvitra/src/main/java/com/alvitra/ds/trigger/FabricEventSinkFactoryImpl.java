/*
 * Gives this package access to the inherited static reset of FabricEventSinkFactory by passing the
 * datagram straight through.
 */
package com.alvitra.ds.trigger;

import com.alvitra.sdo.FabricEventSinkFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSinkException;

class FabricEventSinkFactoryImpl extends FabricEventSinkFactory {

	protected static void reset(ImmutableEventDatagram sdo) throws FabricEventSinkException {
		FabricEventSinkFactory.reset(sdo);
	}
}
