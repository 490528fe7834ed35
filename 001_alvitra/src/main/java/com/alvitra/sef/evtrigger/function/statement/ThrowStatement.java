package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;

/**
 * Statement THROW <expression>: fails the trigger function with a TriggerFunctionException, which
 * an enclosing try/catch statement can catch. The message is the error message of an exception
 * event (such as the exception caught by a catch block) or the text of any other value.
 */
public class ThrowStatement extends AbstractStatementWithErrorHandling {
	private AbstractExpression expression;

	public ThrowStatement(AbstractStatement parent, AbstractExpression expression) {
		super(StatementType.THROW, parent);
		this.expression = expression;
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		Object value = expression.evaluateValueType(context).value;
		if (value instanceof ExceptionEventDatagram) {
			// An exception event that is a Throwable (such as the LanguageException of a catch
			// block) is kept as the cause.
			throw initException(new TriggerFunctionException(((ExceptionEventDatagram) value).getErrorMessage(),
					value instanceof Throwable ? (Throwable) value : null));
		}
		throw initException(new TriggerFunctionException(String.valueOf(value)));
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		expression.validate(context);
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		// Compile may return a replacement expression, which must be kept.
		this.expression = this.expression.compile(context);
	}

	public void toString(StringBuilder builder) {
		builder.append("throw ");
		expression.toString(builder);
		builder.append(";");
	}
}
