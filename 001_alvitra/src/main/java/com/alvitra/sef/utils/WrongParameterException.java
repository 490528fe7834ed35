package com.alvitra.sef.utils;

import com.alvitra.sef.FabricException;

/**
 * The WrongParameterException reports an exception condition related to
 * incorrect parameter values.
 * @see FabricException
 */
public class WrongParameterException extends FabricException {

    /** Creates a default instance of a WrongParameterException exception. */
    protected WrongParameterException() {}

    /** Creates an instance of a WrongParameterException exception with the specified message. */
    protected WrongParameterException(String message) {
        super(message);
    }

    /** Creates an instance of a WrongParameterException exception with the specified message and cause. */
    protected WrongParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates an instance of a WrongParameterException exception for the specified parameter.
     * parameterName Name of parameter related to error.
     * message       Error message to be included into exception text.
     */
    public WrongParameterException(String parameterName, String message) {
        // Utils.checkParameter throws through this constructor, so changing the message format
        // changes every such report.
        super("Wrong parameter '" + parameterName + "': " + message);
    }

    /**
     * Creates an instance of a WrongParameterException exception for the specified parameter.
     * parameterName Name of parameter related to error.
     * message       Error message to be included into exception text.
     * cause         Exception that has generated an error.
     */
    public WrongParameterException(String parameterName, String message, Throwable cause) {
        super("Wrong parameter '" + parameterName + "': " + message, cause);
    }

    /**
     * The prefix starts with a space, so it is appended directly after whatever precedes it in the
     * exception text.
     */
    @Override
    protected String getPrefix() {
        return " Wrong Parameter Exception";
    }
}
