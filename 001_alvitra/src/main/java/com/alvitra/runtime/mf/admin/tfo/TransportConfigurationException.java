package com.alvitra.runtime.mf.admin.tfo;

import com.alvitra.sef.FabricException;

/**
 * Implements a application-specific error condition occurred during component execution.
 *
 */
public class TransportConfigurationException extends FabricException
{
    /**
     * Constructs a new Transport Configuration Exception with the specified detail message.
     *
     * @param message
     */
    public TransportConfigurationException(String message)
    {
        super(message);
    }

    /**
     * Constructs a new Transport Configuration Exception with the specified detail
     * message and the exception that caused it to be thrown.
     *
     * @param message
     * @param exception
     */
    public TransportConfigurationException(String message, Throwable exception)
    {
        super(message, exception);
    }

    /**
     * Constructs a new Transport Configuration Exception with the specified cause
     * and a detail message.
     *
     * @param exception
     */
    public TransportConfigurationException(Throwable exception)
    {
        super(exception);
    }

    /**
     * Internal use, for message decorator.
     * @return Exception type name
     */
    @Override
    protected String getPrefix()
    {
        // Used by the base exception to label the message text.
        return ("Transport Configuration Exception");
    }
}
