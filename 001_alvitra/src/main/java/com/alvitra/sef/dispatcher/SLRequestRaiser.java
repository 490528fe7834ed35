/*
 * Sends language-layer requests through whatever implements raiseSystemRequest. Each static helper
 * packs its argument into a wrapper object, sends it as an opaque event under a fixed event id,
 * and reads an SLResponse back from the reply. invokeRequest turns every failure into a response
 * instead of throwing. It also hands the raiser to any proxy objects in the reply, so they can
 * later make calls back through it.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dii.AccessibleObjectProxy;

interface SLRequestRaiser {
    /**
     * Implementations may return null or any datagram type; invokeRequest maps both cases to
     * failed responses.
     */
    ImmutableEventDatagram raiseSystemRequest(ImmutableEventDatagram request, long requestTimeout) throws Exception;

    /**
     * Each helper pairs one event id with its wrapper type and passes the same timeout both inside
     * the wrapper and to the raise call.
     */
    static SLResponse invokeLanguageRequest(SLRequestRaiser raiser, SLStatement statement, long timeout) throws FabricComponentAccessorException {
        return invokeRequest(raiser, "e.sys.sl.StatementWrapper", new SLStatementWrapper(statement, timeout), timeout);
    }

    static SLResponse invokeLanguageRequest(SLRequestRaiser raiser, String statement, long timeout) throws FabricComponentAccessorException {
        return invokeRequest(raiser, "e.sys.sl.TextWrapper", new SLTextWrapper(statement, timeout), timeout);
    }

    static SLResponse invokeCompleteRequest(SLRequestRaiser raiser, String command, long timeout) throws FabricComponentAccessorException {
        return invokeRequest(raiser, "e.sys.sl.CompleteRequest", new SLCompleteRequest(command, timeout), timeout);
    }

    static SLResponse setInterruptUnderlyingRequestOnTimeout(SLRequestRaiser raiser, boolean isInterruptUnderlyingRequestOnTimeout, long timeout) throws FabricComponentAccessorException {
        return invokeRequest(raiser, "e.sys.sl.SetInterruptRequest", new SLSetInterruptRequest(isInterruptUnderlyingRequestOnTimeout, timeout), timeout);
    }

    static SLResponse invokeInterruptRequest(SLRequestRaiser raiser, String command, long timeout) throws FabricComponentAccessorException {
        return invokeRequest(raiser, "e.sys.sl.InterruptRequest", new SLInterruptRequest(command, timeout), timeout);
    }

    /**
     * For example, a null reply gives "Received response is null.", and a non-opaque reply gives
     * the wrong-type text; a payload that is not an SLResponse fails the cast and is returned
     * through the catch as an exception response.
     */
    static SLResponse invokeRequest(SLRequestRaiser raiser, String eventId, Object wrapper, long timeout) throws FabricComponentAccessorException {
        try {
            ImmutableEventDatagram reply = raiser.raiseSystemRequest(SDOUtils.createOpaqueEvent(eventId, wrapper), timeout);
            if (reply == null) {
                return new SLResponse("Received response is null.", false);
            }
            if (!(reply instanceof OpaqueEvent)) {
                return new SLResponse("Received response has wrong type.", false);
            }
            SLResponse response = (SLResponse) ((OpaqueEvent) reply).getData();
            processAccessibleObjects(response, raiser);
            return response;
        } catch (Exception e) {
            // unwrap the underlying failure of a fabric request
            if (e instanceof FabricRequestException && e.getCause() != null) {
                // Only one level is unwrapped: the direct cause replaces the fabric exception, and
                // a fabric exception without a cause is wrapped as is.
                return new SLResponse(e.getCause());
            }
            return new SLResponse(e);
        }
    }

    /**
     * Does nothing unless the accessor is an AbstractComponentAccessor. It sets the accessor on a
     * proxy row set, on a proxy object, and on each proxy element of an Object[] object.
     */
    static void processAccessibleObjects(SLResponse response, Object accessor) {
        if (accessor instanceof AbstractComponentAccessor) {
            if (response.getRowSet() != null && response.getRowSet() instanceof AccessibleObjectProxy) {
                ((AccessibleObjectProxy) response.getRowSet()).setAccessor(accessor);
            }
            if (response.getObject() != null && response.getObject() instanceof AccessibleObjectProxy) {
                ((AccessibleObjectProxy) response.getObject()).setAccessor(accessor);
            }
            if (response.getObject() != null && response.getObject() instanceof Object[]) {
                Object[] objects = (Object[]) response.getObject();
                // Only the array's direct elements are checked; nulls, non-proxy values and nested
                // arrays are skipped.
                for (Object object : objects) {
                    if (object instanceof AccessibleObjectProxy) {
                        ((AccessibleObjectProxy) object).setAccessor(accessor);
                    }
                }
            }
        }
    }
}
