/*
 * SQL query validation exception event that adds a connection name and sets its own event id. It
 * keeps the "SQO" error prefix used by the query and parse variants.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Defines the SQLQueryValidationException used to denote SQL query validation failures. 
 */
public class SQLQueryValidationException extends IAbstractExceptionEvent
{
    // Class constants
    public static final String EVENT_ID = "exception.sql.QueryValidation";


    // Data attributes
    private String connName = "..";

	// AkArgs
    public SQLQueryValidationException(int errorCode, String message) { super(errorCode, message); }
    /**
     * Each public constructor requires an error code. The connection name holds ".." until
     * setConnectionName is called.
     */
    public SQLQueryValidationException(int errorCode, Throwable cause) { super(errorCode, cause); }
    public SQLQueryValidationException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
    public SQLQueryValidationException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
    public SQLQueryValidationException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
    public SQLQueryValidationException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }

    // Actual methods
    public void setConnectionName(String connName) {
    	// assertState runs first, so a failing state check leaves the previous name in place.
    	assertState();
        this.connName = connName;
    }
    public String getConnectionName() {
    	return this.connName;
    }

	/**
	 * The factory creates its prototype through this protected no-argument constructor.
	 */
	protected SQLQueryValidationException() { }
	protected SQLQueryValidationException(String message) { super(message); }

    // ------------------------------------------------------------------------
    @Override
    protected void init() {
        eventId = EVENT_ID;
        // The prefix matches SQLQueryException and SQLQueryParseException, so only the event id
        // marks this as a validation failure.
        errPrefix = "SQO";
    }

    @Override
    protected String getPrefix() {
        return "SQL Query Validation Exception";
    }
}
