/*
 * Execution exception whose expression-only constructor supplies the fixed message "disable
 * trigger expression".
 */
package com.alvitra.sef.evtrigger.function.expression;

public class DisableExpressionExecutionException extends ExpressionExecutionException
{

	public DisableExpressionExecutionException(String message)
	{
		super(message);
	}

	public DisableExpressionExecutionException(AbstractExpression expression)
	{
		super("disable trigger expression", expression);
	}

}
