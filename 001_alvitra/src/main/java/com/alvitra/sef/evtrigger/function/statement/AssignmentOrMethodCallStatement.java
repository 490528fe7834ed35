/*
 * Statement that evaluates one expression for its side effects, such as an assignment or a method
 * call, and discards the resulting value.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;

public class AssignmentOrMethodCallStatement extends AbstractStatementWithErrorHandling {
	private AbstractExpression expression;

	public AssignmentOrMethodCallStatement(AbstractStatement parent, AbstractExpression expression) {
		super(StatementType.ASSIGNMENT, parent);
		this.expression = expression;
	}

	@Override
	protected void onExecute(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		// The result of evaluateValueType is ignored; only the effects of evaluating the
		// expression matter.
		expression.evaluateValueType(context);
	}

	@Override
	protected void onValidate(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		expression.validate(context);
	}

	@Override
	protected void onCompile(TriggerFunctionContext context) throws ExpressionExecutionException, TriggerFunctionException {
		// compile returns a replacement expression, so the field must be reassigned for later
		// execute and toString calls to use the compiled form.
		this.expression = this.expression.compile(context);
	}

	public void toString(StringBuilder builder) {
		builder.append(expression.toString()).append(";");
	}

}
