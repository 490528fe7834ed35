/*
 * Re-declares the static reset of FabricEventSinkFactory so that code in this package can reset an
 * event; it only forwards the call.
 */
package com.alvitra.ds.schema.collection.tspace.etable;

import com.alvitra.sdo.FabricEventSinkFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSinkException;

/**
 * Custom implementation extension of FabricEventSinkFactory
 */
class FabricEventSinkFactoryImpl extends FabricEventSinkFactory
{
	protected static void reset(ImmutableEventDatagram event) throws FabricEventSinkException
	{
		FabricEventSinkFactory.reset(event);
	}
}
