/*
 * Signals that a query does not match a statement's grammar. It can carry an optional error level,
 * which stays null unless it is given to the constructor or set later, so callers can tell a plain
 * failure from one raised after a block modifier header was parsed.
 */
package com.alvitra.slex.lang;

import com.alvitra.sef.FabricException;

public class DSLSyntaxValidationException extends FabricException {

	public enum ErrorLevel {COMMON, BLOCK_MODIFIER_HEADER_PARSED};
	private ErrorLevel errorLevel;

	public DSLSyntaxValidationException() {
	}

	public DSLSyntaxValidationException(String message) {
		super(message);
	}

	public DSLSyntaxValidationException(String message, ErrorLevel errorLevel) {
		super(message);
		this.errorLevel = errorLevel;
	}

	public DSLSyntaxValidationException(Throwable ex) {
		super(ex);
	}

	public DSLSyntaxValidationException(String message, Throwable ex) {
		super(message, ex);
	}

	@Override
	protected String getPrefix() {
		// Text that the base exception class uses as its prefix.
		return "DSL Query Syntax Validation Exception";
	}

	public ErrorLevel getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(ErrorLevel errorLevel) {
		this.errorLevel = errorLevel;
	}
}
