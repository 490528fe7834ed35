package com.alvitra.slex.lang;

import com.alvitra.sef.FabricException;

/**
 * DSL query definition exception. Thrown when the query, or any of its components in any way is not well-formed, or if
 * a query in the context of a named query is used, then thrown when it is not compatible in any way with the named query
 * being used to execute it.
 */
public class DSLDefinitionException extends FabricException {

	public DSLDefinitionException() {
	}

	public DSLDefinitionException(String message) {
		super(message);
	}

	public DSLDefinitionException(Throwable cause) {
		super(cause);
	}

	public DSLDefinitionException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	protected String getPrefix() {
		// This prefix identifies the exception type in FabricException output.
		return "DSL Query Definition Exception";
	}
}
