package com.alvitra.sdo.sdrpath;

/**
 * Created for exceptions when a variable cannot be cast to the column/property type identified by the reference path
 * 
 */
public class ReferencedTypeCastException extends ReferencePathException {
	
	public ReferencedTypeCastException() {
		super();
	}
	
	public ReferencedTypeCastException(String message) {
		super(message);
	}
	
	public ReferencedTypeCastException(Throwable exception) {
		// The cause's message becomes this exception's message, so a null cause throws a
		// NullPointerException here.
		super(exception.getMessage(), exception);
	}

	public ReferencedTypeCastException(String message, Throwable exception) {
		super(message, exception);
	}
		
	@Override
	public String toString() {
		// The cause's message is appended only when a cause exists and has a message, so a bare
		// exception prints just its own message.
		return "Referenced Type Cast Exception: "+this.getMessage()+(this.getCause()!=null&&this.getCause().getMessage()!=null?" Cause: "+this.getCause().getMessage():"");
	}
}
