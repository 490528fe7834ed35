/*
 * Operation node for the "(" symbol with priority PRIORITYMINUS1. It does no work of its own.
 * setArguments always throws, onCompile returns itself, onEvaluateResult yields null and
 * onValidate does nothing.
 */
package com.alvitra.sef.evtrigger.function.expression;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.operation.AbstractOperationExpression;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.util.Stack;

public class OpenBracketExpression extends AbstractOperationExpression
{
	public OpenBracketExpression()
	{
		super("(", Priority.PRIORITYMINUS1, 1, true);
	}

	@Override
	protected void onToString(StringBuilder sb)
	{
		sb.append("(");
	}

	@Override
	public void setArguments(Stack<AbstractExpression> expressions)
			throws ExpressionArgumentsException
	{
		// Any argument stack passed in is rejected, and this node is attached to the exception.
		throw new ExpressionArgumentsException("Set arguments now allows for open bracket expression.", this);
	}
	
	@Override
	protected AbstractExpression onCompile(TriggerFunctionContext context)
			throws ExpressionExecutionException
	{
		return this;
	}

	@Override
	protected Object onEvaluateResult(ValueTypeResult[] results,
			TriggerFunctionContext context) throws ExpressionExecutionException,
			ValueConversionException
	{
		// Evaluating this node produces a null value regardless of the inputs.
		return null;
	}

	@Override
	protected void onValidate(AbstractExpression[] arguments)
			throws ExpressionExecutionException, TypeConversionException
	{
		
	}
}
