package com.alvitra.cli.http;

import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.excp.ClientException;

/**
 * HTTPClient-specific exception
 */
public class HTTPClientException extends ClientException {

    /**
     * Event id attached to every exception of this class through init().
     */
    public static final String EVENT_ID = "exception.cli.http";

    /**
     * Constructor.
     *
     * @param errorCode a numeric error code; see the applicable interface
     *  for a list of codes
     * @param message a detailed description of the exception
     */
    public HTTPClientException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Constructor.
     *
     * @param errorCode a numeric error code; see the applicable interface
     *  for a list of codes
     * @param th the exception to be wrapped
     */
    public HTTPClientException(int errorCode, Throwable th) {
        super(errorCode, th);
    }

    /**
     * Constructor.
     *
     * @param errorCode a numeric error code; see the applicable interface
     *  for a list of codes
     * @param message a detailed description of the exception
     * @param th the exception to be wrapped
     */
    public HTTPClientException(int errorCode, String message, Throwable th) {
        super(errorCode, message, th);
    }

    /**
     * Constructor.
     *
     * @param errorCode a numeric error code; see the applicable interface
     *  for a list of codes
     * @param message a detailed description of the exception
     * @param severity the event severity
     */
    public HTTPClientException(int errorCode, String message, Severity severity) {
        super(errorCode, message, severity);
    }

    /**
     * Constructor.
     *
     * @param errorCode a numeric error code; see the applicable interface
     *  for a list of codes
     * @param th the exception to be wrapped
     * @param severity the event severity
     */
    public HTTPClientException(int errorCode, Throwable th, Severity severity) {
        super(errorCode, th, severity);
    }

    /**
     * Constructor.
     *
     * @param errorCode a numeric error code; see the applicable interface
     *  for a list of codes
     * @param message a detailed description of the exception
     * @param th the exception to be wrapped
     * @param severity the event severity
     */
    public HTTPClientException(int errorCode, String message, Throwable th, Severity severity) {
        super(errorCode, message, th, severity);
    }

    /**
     * The no-argument and message-only constructors are protected, so outside code must supply an
     * error code.
     */
    protected HTTPClientException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message a detailed description of the exception
     */
    protected HTTPClientException(String message) {
        super(message);
    }

    /**
     * Called by the base class to set the event id and the CLI error prefix; both are the same for
     * every constructor.
     */
    @Override
    protected void init() {
        eventId = EVENT_ID;
        errPrefix = "CLI";
    }

    @Override
    protected String getPrefix() {
        // Text the base class places before the message when the exception is formatted.
        return "HTTP Client Exception";
    }

}
