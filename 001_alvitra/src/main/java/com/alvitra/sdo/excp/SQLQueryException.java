/*
 * SQL query processing exception event that adds a connection name and sets its own event id. Its
 * "SQO" error prefix is shared with the parse and validation variants.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Defines the SQLQueryException used to denote SQL query processing errors. 
 */
public class SQLQueryException extends IAbstractExceptionEvent
{
    // Class constants
    public static final String EVENT_ID = "exception.sql.Query";


    // Data attributes
    private String connName = "..";

	// AkArgs
    public SQLQueryException(int errorCode, String message) { super(errorCode, message); }
    /**
     * Every public constructor requires an error code. The connection name starts as ".." until
     * setConnectionName replaces it.
     */
    public SQLQueryException(int errorCode, Throwable cause) { super(errorCode, cause); }
    public SQLQueryException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
    public SQLQueryException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
    public SQLQueryException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
    public SQLQueryException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }

    // Actual methods
    public void setConnectionName(String connName) {
    	// assertState is called before the name changes, so any state check it makes blocks the
    	// update.
    	assertState();
        this.connName = connName;
    }
    public String getConnectionName() {
    	return this.connName;
    }

	/**
	 * These protected forms let the factory build its prototype without an error code.
	 */
	protected SQLQueryException() { }
	protected SQLQueryException(String message) { super(message); }
    
    // ------------------------------------------------------------------------
    @Override
    protected void init() {
        eventId = EVENT_ID;
        // This prefix is the same as in the other SQL query exceptions; only eventId tells them
        // apart.
        errPrefix = "SQO";
    }

    @Override
    protected String getPrefix() {
        return "SQL Query Exception";
    }
}
