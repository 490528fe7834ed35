package com.alvitra.lib.selector.parser;

/**
 * Syntax error found while parsing a selector string; SelectorParser reports it to its callers as
 * a SelectorFormatException.
 */
public class ParseException extends Exception {

    /**
     * Constructor without arguments.
     */
    public ParseException() {
        super();
    }

    /**
     * Constructor.
     * @param message Description of the error.
     */
    public ParseException(String message) {
        super(message);
    }
}
