/*
 * Minimal component contract: a request timeout, and a system request datagram sent with a
 * timeout. A default method builds an opaque event by delegating to SDOUtils.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.utils.SDOUtils;

public interface AccessibleObjectComponentSimple {

	long getRequestTimeout();

	ImmutableEventDatagram raiseSystemRequest(ImmutableEventDatagram request, long timeout) throws Exception;

	default OpaqueEvent createOpaqueEvent(String datagramName, Object datagramBody) throws Exception {
		return SDOUtils.createOpaqueEvent(datagramName, datagramBody);
	}
}
