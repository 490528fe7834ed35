/*
 * Checked failure from ObjectCreator that records the type name, or uses a fixed message, to build
 * its text.
 */
package com.alvitra.lib.reflection.creator;

import java.lang.reflect.Type;

@SuppressWarnings("serial")
public class ObjectCreatorException extends Exception {

    private String type;

    /**
     * Set only by the one-argument constructor; when present, getMessage returns it unchanged.
     */
    private transient String message;

    protected ObjectCreatorException(final String message) {
        this.message = message;
    }

    public ObjectCreatorException(final String type, final String message) {
        super(message);
        this.type = type;
    }

    public ObjectCreatorException(final Type type, final String message) {
        super(message);
        this.type = type.toString();
    }

    /**
     * Without a fixed message, the text becomes "Creating instance of type 'T' failed. Cause: "
     * followed by the constructor message.
     */
    @Override
    public String getMessage() {
        return message != null ? message : "Creating instance of type '" + type +
                "' failed. Cause: " + super.getMessage();
    }

}
