package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;

/**
 * Ends the trigger function. It leaves by an unchecked ReturnException, which passes through loops
 * and try/catch statements (their finally blocks still run) and is caught by the root block.
 */
public class ReturnStatement extends AbstractStatementWithErrorHandling {

	public ReturnStatement(AbstractStatement parent) {
		super(StatementType.RETURN, parent);
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		throw new ReturnException();
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
	}

	public void toString(StringBuilder builder) {
		builder.append("return;");
	}

	/**
	 * Signal of a return statement; it is not a TriggerFunctionException so that catch blocks of
	 * the script don't take it for an error.
	 */
	static class ReturnException extends RuntimeException {

		ReturnException() {
			super(null, null, false, false);
		}
	}
}
