/*
 * Database exception event that snapshots a JDBC SQLException, keeping its message, vendor error
 * code and SQLState, and adds connection and component names. A second constructor rewraps an
 * existing instance under a new message while keeping its data and its DatabaseSQLException cause.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

import java.sql.SQLException;

public class DatabaseSQLException extends IAbstractExceptionEvent
{
    // Class constants
	public static final String EVENT_ID = "exception.dbms.SQLStatement";


    // Data attributes
    private String sqlState = "0";
    /**
     * sqlState stays "0" and componentName stays null unless a constructor or setter replaces
     * them.
     */
    private String connName = "..";
    private String componentName = null;

	// Snapshot of SQLException
    public DatabaseSQLException(SQLException excp) {
        // Builds the snapshot from the SQLException's message, error code and SQLState.
        super(excp.getMessage());
        setErrorCode(excp.getErrorCode());
        this.sqlState = excp.getSQLState();
        // Follows the getNextException chain, not getCause, recursively. SQLException A with next
        // B, whose next is C, becomes A' caused by B' caused by C'.
        SQLException next = excp.getNextException();
        if (next != null) {
        	this.initCause(new DatabaseSQLException(next));
        }
    }
    /**
     * Copies error code, SQLState, connection and component names from src. src's cause is reused
     * only when it is itself a DatabaseSQLException; any other cause is dropped.
     */
    public DatabaseSQLException(String msg, DatabaseSQLException src) {
        super(msg);
        this.errorCode = src.errorCode;
        this.sqlState = src.getSQLState();
        this.connName = src.getConnectionName();
        this.componentName = src.getComponentName();
        Throwable next = src.getCause();
        if (next != null && next instanceof DatabaseSQLException) {
        	this.initCause(next);
        }
    }

	// AkArgs
    public DatabaseSQLException(int errorCode, String message) { super(errorCode, message); }
    /**
     * The argument order here is state, message, code, severity, unlike the other constructors.
     */
    public DatabaseSQLException(String state, String msg, int code, Severity severity) { super(code, msg, severity); this.sqlState = state; }
    public DatabaseSQLException(int errorCode, Throwable cause) { super(errorCode, cause); }
    public DatabaseSQLException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
    public DatabaseSQLException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
    public DatabaseSQLException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
    public DatabaseSQLException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }
    
	// Actual methods
    public String getSQLState() {
    	return sqlState;
    }
    public void setSQLState(String state) {
    	// assertState is checked before the SQLState changes; the connection and component setters
    	// below follow the same order.
    	assertState();
        this.sqlState = state;
    }
    public void setConnectionName(String connName) {
    	assertState();
        this.connName = connName;
    }
    public String getConnectionName() {
    	return this.connName;
    }
    public void setComponentName(String componentName) {
    	assertState();
        this.componentName = componentName;
    }
    public String getComponentName() {
    	return this.componentName;
    }

	/**
	 * These protected forms serve the factory prototype and subclasses.
	 */
	protected DatabaseSQLException() { }
    protected DatabaseSQLException(String message) { super(message); }
    

    // ------------------------------------------------------------------------
    @Override
    protected void init() {
        eventId = EVENT_ID;
        errPrefix = "SQL";
        errorCode = 1000;       // Default error code
    }

    @Override
    protected String getPrefix() {
        return "Database SQL Exception";
    }
}
