/*
 * Two operations used from the JDBC side: raising a dataspace write event with a timeout, and
 * building opaque events.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;

public interface DataspaceAccessorForJDBC {
	ImmutableEventDatagram raiseDataspaceWriteMessage(OpaqueEvent event, long requestTimeout) throws Exception;

	OpaqueEvent createOpaqueEvent(String eventId, Object data) throws Exception;
}
