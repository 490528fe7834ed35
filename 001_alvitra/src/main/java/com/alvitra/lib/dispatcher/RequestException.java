/*
 * Checked exception for request failures; toString adds the cause's message after "Cause:" when
 * one exists.
 */
package com.alvitra.lib.dispatcher;

/**
 * Request Exception.
 */
public class RequestException extends Exception {
    public RequestException() { super(); }
    public RequestException(String message) { super(message); }
    /**
     * Takes the cause's message as its own, so getMessage is null when the cause has none.
     */
    public RequestException(Throwable ex) { super(ex.getMessage(), ex); }
    public RequestException(String message, Throwable ex) { super(message, ex); }
    @Override public String toString() { return "Request Exception: " + getMessage() +
            (getCause() != null && getCause().getMessage() != null ?
                " Cause: " + getCause().getMessage() : ""); }
}
