/*
 * Checked exception that signals a selector format problem. Its toString adds a fixed label and,
 * when a cause is set, appends the cause's message.
 */
package com.alvitra.lib.selector;

public class SelectorFormatException extends Exception {

    /**
     * Constructor without arguments.
     */
    public SelectorFormatException() {
        super();
    }

    /**
     * Constructor.
     * @param description Description of the exception.
     */
    public SelectorFormatException(String description) {
        super(description);
    }

    /**
     * The message is taken from the cause, so a null cause throws NullPointerException here.
     */
    public SelectorFormatException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public SelectorFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String toString() {
        return "Selector Format Exception: "
                + getMessage()
                + (getCause() != null
                ? " Cause: " + getCause().getMessage()
                : "");
    }
}
