/*
 * Checked exception holding a message about an invalid EDL field definition.
 */
package com.alvitra.runtime.mf.operation.edl;

public class EDLException extends Exception {

    public EDLException(String message) {
        super(message);
    }

}
