/*
 * Defines a checked exception that can carry an integer error code beside its message and cause.
 * Constructors taking a code first delegate to the matching message or cause constructor, then
 * store the code.
 */
package com.alvitra.lib.utils;

/**
 * The generic exception for library code.
 */
public class UtilitiesException extends Exception {

    /**
     * Stays 0 when built through a constructor without a code parameter.
     */
    private int errorCode;

    public UtilitiesException() {
        super();
    }

    public UtilitiesException(String message) {
        super(message);
    }

    public UtilitiesException(Throwable cause) {
        super(cause);
    }

    public UtilitiesException(String message, Throwable cause) {
        super(message, cause);
    }

    public UtilitiesException(String message, int errorCode) {
        this(message);
        this.errorCode = errorCode;
    }

    public UtilitiesException(Throwable cause, int errorCode) {
        this(cause);
        this.errorCode = errorCode;
    }

    public UtilitiesException(String message, Throwable cause, int errorCode) {
        this(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Adds only the direct cause's message, not deeper causes, and omits it when there is no
        // cause or its message is null.
        return "Utilities Exception: " + getMessage() +
                (getCause() != null && getCause().getMessage() != null ? " Cause: " + getCause().getMessage() : "");
    }
}
