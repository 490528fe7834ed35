/*
 * SQL query parsing exception event that adds a connection name and sets its own event id. It uses
 * the "SQO" error prefix, the same as the query and validation variants.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Defines the SQLQueryParseException used to denote SQL query parsing failures. 
 */
public class SQLQueryParseException extends IAbstractExceptionEvent
{
    // Class constants
    public static final String EVENT_ID = "exception.sql.QueryParse";


    // Data attributes
    private String connName = "..";

	// AkArgs
    public SQLQueryParseException(int errorCode, String message) { super(errorCode, message); }
    /**
     * All public constructors need an error code. The connection name is ".." until it is set.
     */
    public SQLQueryParseException(int errorCode, Throwable cause) { super(errorCode, cause); }
    public SQLQueryParseException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
    public SQLQueryParseException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
    public SQLQueryParseException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
    public SQLQueryParseException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }

    // Actual methods
    public void setConnectionName(String connName) {
    	// assertState is checked before the connection name is replaced.
    	assertState();
        this.connName = connName;
    }
    public String getConnectionName() {
    	return this.connName;
    }

	/**
	 * The package-visible no-argument form lets the factory create its prototype instance.
	 */
	protected SQLQueryParseException() { }
	protected SQLQueryParseException(String message) { super(message); }
    
    // ------------------------------------------------------------------------
    @Override
    protected void init() {
        eventId = EVENT_ID;
        // The prefix is shared with the other SQL query exceptions, so use the event id to
        // distinguish a parse failure.
        errPrefix = "SQO";
    }

    @Override
    protected String getPrefix() {
        return "SQL Query Parse Exception";
    }
}
