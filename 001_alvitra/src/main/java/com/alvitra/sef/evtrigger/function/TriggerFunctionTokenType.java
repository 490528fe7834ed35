/*
 * Defines the keyword tokens of the trigger-function language for a lexer. The type-name keywords
 * take their text from the matching `Types` entry, so they stay in step with the type names. The
 * other keywords are fixed words for statements, literals and SQL-like commands. Every constant
 * uses the single-argument constructor, so each one is matched case-insensitively and none is a
 * delimiter. `parse` maps raw text back to a constant and returns null when the text is not a
 * keyword.
 */
package com.alvitra.sef.evtrigger.function;

import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.tools.lexer.TokenType;

public enum TriggerFunctionTokenType implements TokenType {
	
	STRING(Types.STRING.getName()),
	INT(Types.INT.getName()),
	/**
	 * `INTEGER` and `BIGINTEGER` use the alias of an existing type, which gives a second keyword
	 * spelling for the same type that `INT` and `BIGINT` cover.
	 */
	INTEGER(Types.INT.getAlias()),
	SHORT(Types.SHORT.getName()),
	LONG(Types.LONG.getName()),
	FLOAT(Types.FLOAT.getName()),
	DOUBLE(Types.DOUBLE.getName()),
	BIGDECIMAL(Types.BIGDECIMAL.getName()),
	BIGINT(Types.BIGINT.getName()),
	BIGINTEGER(Types.BIGINT.getAlias()),
	BOOLEAN(Types.BOOLEAN.getName()),
	CHAR(Types.CHAR.getName()),
	BYTE(Types.BYTE.getName()),
	DATE(Types.DATE.getName()),
	SQL_DATE(Types.SQL_DATE.getName()),
	SQL_TIMESTAMP(Types.SQL_TIMESTAMP.getName()),
	EVENT(Types.EVENT.getName()),
	OBJECT(Types.OBJECT.getName()),
	LIST(Types.LIST.getName()),
	SET(Types.SET.getName()),
	COLLECTION(Types.COLLECTION.getName()),
	QUEUE(Types.QUEUE.getName()),
	ITERABLE(Types.ITERABLE.getName()),
	MAP(Types.MAP.getName()),
	DATASPACE(Types.DATASPACE.getName()),
	SERVICE(Types.SERVICE.getName()),
	RUNTIME(Types.RUNTIME.getName()),
	BLOCKING_QUEUE(Types.BLOCKING_QUEUE.getName()),
	EVENT_QUEUE(Types.EVENT_QUEUE.getName()),
	AUDIT_QUEUE(Types.AUDIT_QUEUE.getName()),
	MESSAGE_QUEUE(Types.MESSAGE_QUEUE.getName()),
	PROCESS_QUEUE(Types.PROCESS_QUEUE.getName()),
	TABLE(Types.TABLE.getName()),	
	EVENT_TABLE(Types.EVENT_TABLE.getName()),
	FILE_TABLE(Types.FILE_TABLE.getName()),
	VIRTUAL_TABLE(Types.VIRTUAL_TABLE.getName()),
	DIRECTORY(Types.DIRECTORY.getName()),
	VIEW(Types.VIEW.getName()),
	SOURCE_STREAM(Types.SOURCE_STREAM.getName()),
	ENTRY(Types.ENTRY.getName()),
	ROW(Types.ROW.getName()),
	ROWSET(Types.ROWSET.getName()),
	ROWARRAY(Types.ROWARRAY.getName()),
	/**
	 * From here on the token text is a literal word rather than a name taken from `Types`.
	 */
	INSTANCEOF("instanceof"),
	FINAL("final"),
	DECLARE("declare"),
	TRANSIENT("transient"),
	TRUE("true"),
	FALSE("false"),
	WHILE("while"),
	BREAK("break"),
	CONTINUE("continue"),
	RETURN("return"),
	FOR("for"),
	IF("if"),
	ELSE("else"),
	TRY("try"),
	CATCH("catch"),
	FINALLY("finally"),
	THROW("throw"),
	RAISE("raise"),
	ON("on"),
	ADVISORY("advisory"),
	EXCEPTION("exception"),
	NEW("new"),
	NULL("null"),
	SELECT("select"),
	INSERT("insert"),
	UPDATE("update"),
	DELETE("delete"),
	CREATE("create"),
	DROP("drop"),
	CALL("call"),
	START("start"),
	COMMIT("commit"),
	ROLLBACK("rollback"),
	SAVEPOINT("savepoint"),
	EXEC("exec");

	/*--------------------------------------------------------------------------
	 * Instance fields
	 *------------------------------------------------------------------------*/
    private String  value;
    /**
     * Both flags keep these defaults for every constant declared above, since none passes them
     * explicitly.
     */
    private boolean isDelimiter       = false;
    private boolean isCaseSensitive   = false;
    
    
    /*--------------------------------------------------------------------------
     * Constructor
     *------------------------------------------------------------------------*/
    TriggerFunctionTokenType(String value) {
        // Chains through the two-argument constructor, so the token is case-insensitive and not a
        // delimiter.
        this(value, false);
    }

    TriggerFunctionTokenType(String value, boolean isCaseSensitive) {
        this(value, isCaseSensitive, false);
    }

    /**
     * The other constructors end here, and this is the only place the three fields are set.
     */
    TriggerFunctionTokenType(String value, boolean isCaseSensitive, boolean isDelimiter) {
        this.value = value;
        this.isCaseSensitive = isCaseSensitive;
        this.isDelimiter = isDelimiter;
    }

    /*--------------------------------------------------------------------------
     * Inherited methods
     *------------------------------------------------------------------------*/
    /**
     * Return the value of the token category (part of the token).
     *
     * @return string value of the token category
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * Returns if this token category is a delimiter token
     *
     * @return true if this token category is a delimiter token
     */
    @Override
    public boolean isDelimiter() {
        return isDelimiter;
    }

	/**
	 * @return the isCaseSensitive
	 */
	@Override
	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}
	
	/**
	 * Returns instance of token with given <code>value</code>. <code>null</code> will be returned if <code>value</code> 
	 * will not be recognized.
	 * 
	 * @param value token value.
	 * 
	 * @return instance of token with given <code>value</code> if one matches; otherwise <code>null</code> will be returned.
	 */
	public static TriggerFunctionTokenType parse(String value) {
		// A null argument returns null at once, so the loop below never calls `equals` with null.
		if (value == null) {
			return null;
		}
		
		// Constants are checked in declaration order and the first match wins, so if two constants
		// ever had equal text only the earlier one could be returned.
		for (TriggerFunctionTokenType t : TriggerFunctionTokenType.values()) {
			// For a case-insensitive token, "WHILE", "While" and "while" all return `WHILE`. A
			// case-sensitive token would need an exact match.
			if ((t.isCaseSensitive() && t.value.equals(value)) || (!t.isCaseSensitive() && t.value.equalsIgnoreCase(value))) {
				return t;
			}
		}
		
		// Text that is not a keyword, such as an identifier like "counter", ends up here.
		return null;
	}

}
