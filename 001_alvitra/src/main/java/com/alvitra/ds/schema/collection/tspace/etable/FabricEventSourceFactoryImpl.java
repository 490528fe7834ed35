/*
 * Re-declares the static setEventId of FabricEventSourceFactory so that code in this package can
 * assign an event id; it forwards both arguments, and any format or source exception propagates.
 */
package com.alvitra.ds.schema.collection.tspace.etable;

import com.alvitra.sdo.FabricEventSourceFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sef.FabricEventSourceException;

/**
 * Custom implementation extension of FabricEventSourceFactory
 */
class FabricEventSourceFactoryImpl extends FabricEventSourceFactory
{
	protected static void setEventId(ImmutableEventDatagram event, String eventId) throws SDOFormatException, FabricEventSourceException
	{
		FabricEventSourceFactory.setEventId(event, eventId);
	}

}
