/*
 * Makes the inherited static reset callable from this package by delegating straight to
 * FabricEventSinkFactory.
 */
package com.alvitra.ds.parser.statement;

import com.alvitra.sdo.FabricEventSinkFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSinkException;

class FabricEventSinkFactoryImpl extends FabricEventSinkFactory {
	static protected void reset(ImmutableEventDatagram event) throws FabricEventSinkException {
		FabricEventSinkFactory.reset(event);
	}
}
