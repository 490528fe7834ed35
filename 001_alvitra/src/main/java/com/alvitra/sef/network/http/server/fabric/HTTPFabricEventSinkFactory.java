/*
 * Makes FabricEventSinkFactory.reset available under the HTTP fabric package by delegating to it
 * unchanged.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.sdo.FabricEventSinkFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSinkException;

public class HTTPFabricEventSinkFactory extends FabricEventSinkFactory {
	
    public static void reset( ImmutableEventDatagram event ) throws FabricEventSinkException {
    	FabricEventSinkFactory.reset(event);
    }

}
