package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

/**
 * Thrown by a continue statement; the nearest enclosing loop catches it and goes on with the next
 * iteration.
 */
public class TriggerFunctionContinueException extends TriggerFunctionException {

	public TriggerFunctionContinueException() {
		super("continue exception");
	}

	@Override
	protected String getPrefix() {
		return "Trigger Function Continue Exception";
	}
}
