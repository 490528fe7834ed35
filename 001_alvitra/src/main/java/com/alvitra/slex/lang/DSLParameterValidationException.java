/*
 * Parameter-level DSL validation failure; two of its constructors build a message that quotes both
 * the parameter's original syntax and the text as it stood after processing.
 */
package com.alvitra.slex.lang;

public class DSLParameterValidationException extends DSLSyntaxValidationException {

	public DSLParameterValidationException() {
	}

	public DSLParameterValidationException(String message) {
		super(message);
	}
	
	/**
	 * For example, "bad value", "a=b", "a" gives "bad value, specified for parameter with syntax
	 * 'a=b', after 'a'." and keeps the cause.
	 */
	public DSLParameterValidationException(String message, String originalParameter, String processedParameter, Exception cause ) {
		super(message  + ", specified for parameter with syntax '" + originalParameter + "', after '" + processedParameter + "'.", cause);
	}
	
	public DSLParameterValidationException(String message, String originalParameter, String processedParameter ) {
		super(message  + ", specified for parameter with syntax '" + originalParameter + "', after '" + processedParameter + "'.");
	}
	
	public DSLParameterValidationException(Throwable cause) {
		super(cause);
	}

	public DSLParameterValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Overrides the prefix inherited from the syntax validation exception.
	 */
	@Override
	protected String getPrefix() {
		return "DSL Query Parameter Validation Exception";
	}

}
