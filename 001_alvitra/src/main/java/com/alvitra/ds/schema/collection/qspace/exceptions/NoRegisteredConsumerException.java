/*
 * Checked exception whose message is fixed: it reports that a queue has no offer thread.
 */
package com.alvitra.ds.schema.collection.qspace.exceptions;

public class NoRegisteredConsumerException extends Exception {
    public NoRegisteredConsumerException() {
        super("No offer thread for the given queue.");
    }
}
