package com.alvitra.omf.xsd;

/**
 * Checked exception carrying a message for schema and XML conversion failures.
 */
public class XsdException extends Exception {

    public XsdException(String message) {
        super(message);
    }

}
