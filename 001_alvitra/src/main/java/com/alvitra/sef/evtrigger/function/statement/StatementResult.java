package com.alvitra.sef.evtrigger.function.statement;

/**
 * Result of a statement execution.
 */
public enum StatementResult {
	/** the statement completed normally */
	OK,

	/** the trigger function ended with a return statement */
	RETURN
}
