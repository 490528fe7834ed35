/*
 * Implements break by throwing TriggerFunctionBreakException, which the enclosing loop's onExecute
 * catches to leave its loop. Validation rejects the statement when no ancestor is breakable.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;

public class BreakStatement extends AbstractStatementWithErrorHandling {

	public BreakStatement(AbstractStatement parent) {
		super(StatementType.BREAK, parent);
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		// Thrown rather than returned because execute always reports OK; the exception unwinds
		// through any nested blocks up to the loop.
		throw initException(new TriggerFunctionBreakException());
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		if (!isBreakable()) {
			throw initException(new TriggerFunctionException("Break isn't allowed here."));
		}
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
	}

	public void toString(StringBuilder builder) {
		builder.append("break;");
	}

}
