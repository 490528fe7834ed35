package com.alvitra.omf.mapper;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Converter failure raised as an exception event under its own event id and the "OMF" prefix.
 */
public class ConverterException extends IAbstractExceptionEvent {

    public static final String EVENT_ID = "exception.omf.Converter";

    /**
     * Create new ConverterException from an error code and message.
     *
     * @param errCode Error code
     * @param message Message
     */
    public ConverterException(int errCode, String message) {
        super(errCode, message);
    }

    /**
     * Create new ConverterException from an error code and derived from a Throwable.
     *
     * @param errCode Error code
     * @param throwable Throwable from which to derive exception.
     */
    public ConverterException(int errCode, Throwable throwable) {
        super(errCode, throwable);
    }

    /**
     * Create new ConverterException from an error code, message and derived from a Throwable.
     *
     * @param errCode   Error code
     * @param message   Message
     * @param throwable Throwable from which to derive exception.
     */
    public ConverterException(int errCode, String message, Throwable throwable) {
        super(errCode, message, throwable);
    }

    /**
     * Create new ConverterException from an error code, message and severity.
     *
     * @param errCode  Error code
     * @param message  Message
     * @param severity Exception severity
     */
    public ConverterException(int errCode, String message, Severity severity) {
        super(errCode, message, severity);
    }

    /**
     * Create new ConverterException from an error code and derived from a Throwable.
     *
     * @param errCode   Error code
     * @param throwable Throwable from which to derive exception.
     * @param severity  Exception severity
     */
    public ConverterException(int errCode, Throwable throwable, Severity severity) {
        super(errCode, throwable, severity);
    }

    /**
     * Create new ConverterException from an error code, message and derived from a Throwable.
     *
     * @param errCode   Error code
     * @param message   Message
     * @param throwable Throwable from which to derive exception.
     * @param severity  Exception severity
     */
    public ConverterException(int errCode, String message, Throwable throwable, Severity severity) {
        super(errCode, message, throwable, severity);
    }

    /**
     * No-argument and message-only forms are protected, so outside code must give an error code.
     */
    protected ConverterException() {}

    protected ConverterException(String message) {
        super(message);
    }

    /**
     * Sets the event id and error prefix that identify this exception type; called by the base
     * class rather than by these constructors.
     */
    @Override
    protected void init() {
        eventId = EVENT_ID;
        errPrefix = "OMF";
    }

    @Override
    protected String getPrefix() {
        return "Converter Exception";
    }
}
