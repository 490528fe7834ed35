package com.alvitra.runtime.stats;

import com.alvitra.sef.FabricException;

/**
 * Thrown to indicate stats monitoring errors.
 */
public class StatsMonitorException extends FabricException {
    // Creates a default instance.
    public StatsMonitorException() {
        super();
    }

    // Creates a instance with the specified error message.
    public StatsMonitorException(String message) {
        super(message);
    }

    // Creates a instance with the specified nested exception.
    public StatsMonitorException(Throwable exception) {
        // The nested exception message is reused as this exception's message.
        super(exception.getMessage(), exception);
    }

    // Creates a instance with the specified error message and nested exception.
    public StatsMonitorException(String message, Throwable exception) {
        super(message, exception);
    }

    // Gets prefix.
    @Override
    protected String getPrefix() {
        return "Stats Monitor Exception";
    }
}
