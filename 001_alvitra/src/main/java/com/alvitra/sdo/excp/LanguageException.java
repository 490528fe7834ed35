/*
 * Exception event for script or SQL execution failures whose type and name are stored as
 * event-object properties rather than fields. init seeds them with "script" and an empty name. The
 * static create method walks a caught exception's cause chain to choose "sql" or "script" and
 * records the class name of the cause it settles on.
 */
package com.alvitra.sdo.excp;

import com.alvitra.Trace;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.Severity;

import java.sql.SQLException;

public class LanguageException extends IAbstractExceptionEvent
{
    // Class constants
    public static final String EVENT_ID = "exception.Language";
    /**
     * TYPE_SQL and TYPE_SCRIPT are the values stored under TYPE_PROPERTY; TYPE_PROPERTY and
     * NAME_PROPERTY are the property keys.
     */
    public static final String TYPE_SQL = "sql";
    public static final String TYPE_SCRIPT = "script";
    public static final String TYPE_PROPERTY = "type";
    public static final String NAME_PROPERTY = "name";

	// Data Attributes
    private Exception originalException;

	// Actual methods
	public LanguageException(int errorCode, String message) { super(errorCode, message); }
	public LanguageException(int errorCode, Throwable cause) { super(errorCode, cause); }
	public LanguageException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
	public LanguageException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
	public LanguageException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
	public LanguageException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }

	protected LanguageException() { }
	protected LanguageException(String message) { super(message); }

	/**
	 * The cast assumes the stored property is a String, which holds for values written by setType.
	 */
	public String getType() throws SecurityViolationException, SDOException {
		assertState();
		return (String)getEventObjectProperty(TYPE_PROPERTY);
	}
    public void setType(String type) throws SecurityViolationException, SDOException {
        assertState();
        setProperty(TYPE_PROPERTY, type);
    }
	public String getName() throws SecurityViolationException, SDOException {
		assertState();
		return (String)getEventObjectProperty(NAME_PROPERTY);
	}
    public void setName(String name) throws SecurityViolationException, SDOException {
        assertState();
        setProperty(NAME_PROPERTY, name);
    }

    // -----------------------------------------------------------------
    @Override
    protected void init() {
    	// The properties are seeded before eventId and errPrefix are set.
    	initProperties();
        eventId = EVENT_ID;
        errPrefix = "Language";
    }

    protected void initProperties() {
        try {
			setType(TYPE_SCRIPT);
		} catch (Exception e) {
			// A failure is rethrown as SDORuntimeException naming the property, so construction
			// cannot finish with the type or name unset.
			throw new SDORuntimeException("Adding property '" + TYPE_PROPERTY + "' failed.", e);
		}
        try {
			setName("");
		} catch (Exception e) {
			throw new SDORuntimeException("Adding property '" + NAME_PROPERTY + "' failed.", e);
		}
    }

    @Override
    protected String getPrefix() {
        return "Language script execution exception";
    }

	// Specific methods
	public Exception getOriginalException() {
	    // originalException is set only by create and is null for instances built through the
	    // constructors.
	    return originalException;
    }

	/**
	 * e must be non-null because its message is read.
	 */
	public static LanguageException create(Exception e) {
		String type = TYPE_SCRIPT;
		Throwable cause = e;
		// Walks the causes from e until it finds an SQLException, reaches null, or reaches a
		// throwable whose getCause returns itself.
		for (Throwable lastCause = null; cause != lastCause && cause != null; lastCause = cause, cause = cause.getCause()) {
			if (SQLException.class.isInstance(cause)) {
				type = TYPE_SQL;
				break;
			}
		}
		// When the chain ends with no SQLException, the code falls back to e. A lone IOException
		// gives type "script", cause e and name "java.io.IOException". A RuntimeException wrapping
		// an SQLException gives type "sql" with that SQLException as both cause and name.
		if (cause == null) {
			cause = e;
		}
		// The message always comes from e and the code is always 6000, whatever cause is chosen.
		LanguageException le = new LanguageException(6000, e.getMessage(), cause);
		le.originalException = e;
		try {
			le.setType(type);
			le.setName(cause.getClass().getName());
		} catch (Exception ex) {
			// Property failures are only logged, so the exception is still returned.
			Trace.logError(LanguageException.class, "Failed to set language exception properties. Cause: " + ex.getMessage());
		}
		return le;
	}
}
