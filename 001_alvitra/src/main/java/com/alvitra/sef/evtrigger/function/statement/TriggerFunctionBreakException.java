package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

/**
 * Thrown by a break statement; the nearest enclosing loop catches it and ends.
 */
public class TriggerFunctionBreakException extends TriggerFunctionException {

	public TriggerFunctionBreakException() {
		super("break exception");
	}

	@Override
	protected String getPrefix() {
		return "Trigger Function Break Exception";
	}
}
