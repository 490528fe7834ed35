/*
 * Gives classes in this package the inherited static setEventId of FabricEventSourceFactory,
 * passing the datagram and event id straight through and letting its exceptions propagate.
 */
package com.alvitra.ds.trigger;

import com.alvitra.sdo.FabricEventSourceFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sef.FabricEventSourceException;

class FabricEventSourceFactoryImpl extends FabricEventSourceFactory {
	protected static void setEventId(ImmutableEventDatagram eventDatagram, String eventId) throws SDOFormatException, FabricEventSourceException {
		FabricEventSourceFactory.setEventId(eventDatagram, eventId);
	}
}
