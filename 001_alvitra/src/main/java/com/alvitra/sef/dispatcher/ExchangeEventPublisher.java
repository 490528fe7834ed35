/*
 * Declares a single operation: raise an event for the component at a given address with a given
 * scope, which may fail with dispatcher, fabric, event-source or fabric-event exceptions.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

interface ExchangeEventPublisher  {

	void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope) throws
		                                                     EventException, FabricException, FabricEventSourceException, FabricEventException;
}
