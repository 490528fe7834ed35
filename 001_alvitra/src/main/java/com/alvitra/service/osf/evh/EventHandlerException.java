/*
 * Checked exception thrown by EventHandler's bind methods; its toString adds a fixed label and the
 * cause's message when there is one.
 */
package com.alvitra.service.osf.evh;

public class EventHandlerException extends Exception {

    public EventHandlerException() {
        super();
    }

    public EventHandlerException(String s) {
        super(s);
    }

    /**
     * Reuses the cause's message as this exception's message, so a null cause throws
     * NullPointerException here.
     */
    public EventHandlerException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public EventHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Example: message "bad id" with cause message "x" gives "Event Handler Exception: bad id
     * Cause: x"; a missing cause or cause message adds nothing.
     */
    @Override
	public String toString() {
        return "Event Handler Exception: " + getMessage() +
            (getCause() != null && getCause().getMessage() != null ? " Cause: " + getCause().getMessage() : "");
    }
}
