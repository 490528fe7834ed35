package com.alvitra.sef.metrics;

import com.alvitra.sef.FabricException;

/**
 * Raised by MetricsFactory lookups and updates when a metric name does not match the fabric
 * configuration.
 */
public class MetricsFactoryException extends FabricException {

    /**
     * Creates a new instance of MetricsFactoryException
     */
    public MetricsFactoryException() {
    }

    /**
     * Creates a new instance of MetricsFactoryException with the given detail message
     */
    public MetricsFactoryException(String message) {
        super(message);
    }


    /**
     * Creates a new instance of MetricsFactoryException with the given cause
     */
    public MetricsFactoryException(Throwable cause) {
        super(cause);
    }


    /**
     * Creates a new instance of MetricsFactoryException with the given detail message and cause
     */
    public MetricsFactoryException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Returns the exception message prefix.
     */
    @Override
    protected String getPrefix() {
        // FabricException uses this to prefix messages, so every metrics error carries this label.
        return "Metrics Factory Exception";
    }

}
