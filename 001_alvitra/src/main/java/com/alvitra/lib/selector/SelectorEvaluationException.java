/*
 * Checked exception thrown while evaluating a selector expression against a source object. Its
 * toString adds a fixed label and, when a cause is present, appends the cause's message.
 */
package com.alvitra.lib.selector;

public class SelectorEvaluationException extends Exception {

    /**
     * Constructor without arguments.
     */
    public SelectorEvaluationException() {
        super();
    }

    /**
     * Constructor.
     * @param description Description of the exception.
     */
    public SelectorEvaluationException(String description) {
        super(description);
    }

    /**
     * The message is taken from the cause, so a null cause throws NullPointerException here.
     */
    public SelectorEvaluationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
    public SelectorEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }


    @Override
    public String toString() {
        return "Selector Evaluation Exception: "
                + getMessage()
                + (getCause() != null
                        ? " Cause: " + getCause().getMessage()
                        : "");
    }
}
