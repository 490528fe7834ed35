package com.alvitra.sef.network.tlp.impl;

import com.alvitra.sef.FabricException;

/**
 * Signals that a connection is corrupted.
 */
class CorruptedConnectionException extends FabricException {

    /**
     * Creates a new CorruptedConnectionException.
     */
    public CorruptedConnectionException(String message) {
        // Every message gets the "Connection corrupted: " prefix.
        super("Connection corrupted: " + message);
    }

    public CorruptedConnectionException(String message, Throwable cause) {
        super("Connection corrupted: " + message, cause);
    }

}
