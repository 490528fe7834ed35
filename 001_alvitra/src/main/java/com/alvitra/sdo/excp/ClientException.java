/*
 * Client-interface exception event that adds a connection name to the base event. init fixes the
 * event id and the "CLI" error prefix.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * The EVENT_ID constant is the id the datagram factory registers this type under. connName holds
 * ".." until setConnectionName replaces it.
 */
public class ClientException extends IAbstractExceptionEvent
{
    // Class constants
    public static final String EVENT_ID = "exception.cli.Interface";

    // Data attributes
    private String connName = "..";

	// AkArgs
    public ClientException(int errorCode, String message) { super(errorCode, message); }
    /**
     * Every public constructor takes an error code; the code-less forms are protected.
     */
    public ClientException(int errorCode, Throwable cause) { super(errorCode, cause); }
    public ClientException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
    public ClientException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
    public ClientException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
    public ClientException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }

	// Actual methods
    public void setConnectionName(String connName) {
    	// assertState runs before the field changes, so any state check it makes stops the update.
    	assertState();
        this.connName = connName;
    }

    public String getConnectionName() {
    	return this.connName;
    }

	/**
	 * The factory builds its prototype instance with this package-visible no-argument form.
	 */
	protected ClientException() { }
	protected ClientException(String message) { super(message); }

    // ------------------------------------------------------------------------
    @Override
    protected void init() {
        eventId = EVENT_ID;
        errPrefix = "CLI";
    }

    @Override
    protected String getPrefix() {
        return "Client Exception";
    }
}
