/*
 * Implements continue by throwing TriggerFunctionContinueException, which an enclosing loop
 * catches to skip the rest of its body for the current round. Validation rejects the statement
 * when no ancestor is continuable.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;

public class ContinueStatement extends AbstractStatementWithErrorHandling {

	public ContinueStatement(AbstractStatement parent) {
		super(StatementType.CONTINUE, parent);
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		throw initException(new TriggerFunctionContinueException());
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		// isContinuable walks up the parents, so this passes inside an if nested in a loop but
		// fails at the top level of a function.
		if (!isContinuable()) {
			throw initException(new TriggerFunctionException("Continue isn't allowed here."));
		}
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
	}

	public void toString(StringBuilder builder) {
		builder.append("continue;");
	}

}
