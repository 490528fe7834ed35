package com.alvitra.service.osf.transports;

import com.alvitra.sdo.excp.TransportException;

/**
 * Transport exception listener
 *
 */
public interface ExceptionEventListener {
    /**
     * Called when transport exception is thrown
     *
     * @param exception Occurred transport exception
     */
    void onEvent(com.alvitra.sdo.excp.TransportException exception);
}
