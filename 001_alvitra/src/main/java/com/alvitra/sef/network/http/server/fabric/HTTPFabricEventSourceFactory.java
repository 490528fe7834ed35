/*
 * Makes FabricEventSourceFactory.coalesce available here by delegating unchanged;
 * HTTPEventListener calls it on client exceptions before raising them.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.sdo.FabricEventSourceFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.exchange.FabricAddress;

    public class HTTPFabricEventSourceFactory extends FabricEventSourceFactory {

        public static ImmutableEventDatagram coalesce( ImmutableEventDatagram event, FabricAddress componentAddress ) throws FabricEventSourceException {
        	return FabricEventSourceFactory.coalesce(event, componentAddress);
        }
    }
