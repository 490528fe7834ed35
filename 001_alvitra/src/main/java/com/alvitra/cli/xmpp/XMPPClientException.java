package com.alvitra.cli.xmpp;

import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.excp.ClientException;

/**
 * Exception of the XMPP client.
 */
public class XMPPClientException extends ClientException {

    /**
     * Event category identification.
     */
    public static final String EVENT_ID = "exception.cli.xmpp";


    // constructors

    /**
     * Creates a new <code>XMPPClientException</code> instance.
     * </p>
     * The default {@link Severity} is {@link Severity#ERROR ERROR}.
     * @param errCode   the error code of the exception
     * @param message   the message to be supplied with the exception
     */
    public XMPPClientException(int errCode, String message) {
        // Severity defaults to ERROR in the base class; use the four-argument form to choose
        // another.
        super(errCode, message);
    }

    /**
     * Creates a new <code>XMPPClientException</code> instance.
     * @param errCode  the error code of the exception
     * @param message  the message to be supplied with the exception
     * @param cause    the cause of the exception. Used for exception wrapping. Can be <code>null</code>.
     * @param severity the severity of the exception
     */
    public XMPPClientException(int errCode, String message, Throwable cause, Severity severity) {
        super(errCode, message, cause, severity);
    }

    /**
     * Creates a new <code>XMPPClientException</code> instance.
     * </p>
     * The default {@link Severity} is {@link Severity#ERROR ERROR}.
     * @param errCode the error code of the exception
     * @param message the message to be supplied with the exception
     * @param cause   the cause of the exception. Used for exception wrapping. Can be <code>null</code>.
     */
    public XMPPClientException(int errCode, String message, Throwable cause) {
        super(errCode, message, cause);
    }

    /**
     * Creates a new <code>XMPPClientException</code> instance.
     * @param errCode  the error code of the exception
     * @param message  the message to be supplied with the exception
     * @param severity the severity of the exception
     */
    public XMPPClientException(int errCode, String message, Severity severity) {
        super(errCode, message, severity);
    }

    /**
     * Creates a new <code>XMPPClientException</code> instance.
     * </p>
     * The default {@link Severity} is {@link Severity#ERROR ERROR}.
     * @param errCode the error code of the exception
     * @param excp    the cause of the exception. Used for exception wrapping. Can be <code>null</code>.
     */
    public XMPPClientException(int errCode, Throwable excp) {
        // Wraps another throwable with no message of its own; excp may be null.
        super(errCode, excp);
    }

    /**
     * Creates a new <code>XMPPClientException</code> instance.
     * @param errCode  the error code of the exception
     * @param excp     the cause of the exception. Used for exception wrapping. Can be <code>null</code>.
     * @param severity the severity of the exception
     */
    public XMPPClientException(int errCode, Throwable excp, Severity severity) {
        super(errCode, excp, severity);
    }

    /**
     * Creates default instance of this class. Class initialization is basically performed via the {@link
     * #init()} method. It should be used for support of serialization and deserialization processes only.
     */
    protected XMPPClientException() {
        // Leaves the fields to init(), which is why this form is only for serialization.
        super();
    }

    /**
     * Creates default instance of this class. Class initialization is basically performed via the {@link #init()}
     * method.
     * @param message the message to be supplied with the exception
     */
    protected XMPPClientException(String message) {
        super(message);
    }

    @Override
    protected void init() {
        // Sets the event category and error prefix that every instance of this exception reports;
        // the base class invokes this hook rather than the constructors setting the fields.
        eventId = EVENT_ID;
        // The short "CLI" prefix is shared with other client exceptions, so the event id, not the
        // prefix, is what marks an error as XMPP.
        errPrefix = "CLI";
    }

    @Override
    protected String getPrefix() {
        // Human-readable label put in front of messages; changing it alters text that logs or
        // callers may match on.
        return "XMPP Client Exception";
    }
}
