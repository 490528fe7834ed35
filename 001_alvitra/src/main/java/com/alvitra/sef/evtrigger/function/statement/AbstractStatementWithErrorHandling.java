/*
 * Wraps the execute, validate and compile phases so subclasses only implement onExecute,
 * onValidate and onCompile. Any ExpressionExecutionException they raise leaves as a
 * TriggerFunctionException positioned in the script. Execution that returns normally always
 * reports StatementResult.OK; break and continue travel as exceptions instead. The initException
 * helpers set line and position from the statement context's script, so they rely on
 * getStatementContext resolving through the parent chain.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionDisableException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionInvalidateException;
import com.alvitra.sef.evtrigger.function.expression.DisableExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.InvalidateExpressionExecutionException;
import com.alvitra.tools.lexer.BufferUtils;

abstract public class AbstractStatementWithErrorHandling extends AbstractStatement {

	protected AbstractStatementWithErrorHandling(StatementType type, AbstractStatement parent) {
		super(type, parent);
	}

	@Override
	public StatementResult execute(TriggerFunctionContext context) throws TriggerFunctionException {
		try {
			this.onExecute(context);
		} catch (ExpressionExecutionException exception) {
			throw convertExpressionExecutionException(exception);
		}
		// Reached only when onExecute returns normally; TriggerFunctionException subclasses thrown
		// by subclasses are not caught here and pass through unchanged.
		return StatementResult.OK;
	}

	@Override
	public void validate(TriggerFunctionContext context) throws TriggerFunctionException {
		try {
			this.onValidate(context);
		} catch (ExpressionExecutionException exception) {
			throw convertExpressionExecutionException(exception);
		}
	}

	@Override
	public void compile(TriggerFunctionContext context) throws TriggerFunctionException {
		try {
			this.onCompile(context);
		} catch (ExpressionExecutionException exception) {
			throw convertExpressionExecutionException(exception);
		}
	}

	/*
	 * ABSTRACT METHODS - to be implemented in subclasses
	 */
	protected abstract void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException;

	protected abstract void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException;;

	protected abstract void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException;;

	/*
	 * OTHER METHODS
	 */

	/**
	 * Converts an ExpressionExecutionException into an appropriate
	 * TriggerFunctionException subclass.
	 */
	protected TriggerFunctionException convertExpressionExecutionException(ExpressionExecutionException exception) {
		TriggerFunctionException triggerException;
		// Disable carries no message and invalidate keeps only the message; only the generic case
		// keeps the original exception as its cause.
		if (exception instanceof InvalidateExpressionExecutionException) {
			// Invalidate -> Invalidate
			triggerException = new TriggerFunctionInvalidateException(exception.getMessage());
		} else if (exception instanceof DisableExpressionExecutionException) {
			// Disable -> Disable
			triggerException = new TriggerFunctionDisableException();
		} else {
			// Others -> Exception
			triggerException = new TriggerFunctionException(exception.getMessage(), exception);
		}
		// The position comes from the failing expression, not from the statement, so the reported
		// line points at that sub-expression; a position of -1 leaves it unset.
		initException(triggerException, exception.getExpression().getBeginPosition());
		return triggerException;
	}

	/**
	 * Sets line and position fields of the given TriggerFunctionException
	 * exception from this statement's begin position.
	 */
	protected TriggerFunctionException initException(TriggerFunctionException exception) {
		// Used for errors that belong to the statement as a whole, such as a break outside any
		// loop.
		return initException(exception, this.getBeginPosition());
	}

	/**
	 * Sets line and position fields of the given TriggerFunctionException
	 * exception from the given script position, unless it is -1.
	 */
	protected TriggerFunctionException initException(TriggerFunctionException exception, int position) {
		// -1 marks an unknown position. The exception is still returned either way, so callers can
		// write throw initException(...).
		if (position != -1) {
			BufferUtils.setLineAndPositions(exception, this.getStatementContext().getScript(), position);
		}
		return exception;
	}
}
