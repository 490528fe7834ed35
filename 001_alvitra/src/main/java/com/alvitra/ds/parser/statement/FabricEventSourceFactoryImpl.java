/*
 * Makes the inherited static setEventId callable from this package, passing the event and id
 * string straight to FabricEventSourceFactory and propagating its checked exceptions.
 */
package com.alvitra.ds.parser.statement;

import com.alvitra.sdo.FabricEventSourceFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sef.FabricEventSourceException;

class FabricEventSourceFactoryImpl extends FabricEventSourceFactory {
	static protected void setEventId(ImmutableEventDatagram event, String eventIdString) throws SDOFormatException, FabricEventSourceException {
		FabricEventSourceFactory.setEventId(event, eventIdString);
	}
}
