/*
 * Unchecked exception thrown by KGraph when a node or assertion precondition fails.
 */
package com.alvitra.ds.schema.collection.cspace.instances;

public class KGraphException extends RuntimeException {
    public KGraphException(String message)
    {
        super(message);
    }

    public KGraphException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
