/*
 * Reports rejected expression arguments, optionally with the expression involved. getPrefix
 * returns the same text as ExpressionExecutionException.
 */
package com.alvitra.sef.evtrigger.function.expression;

import com.alvitra.sef.FabricException;

public class ExpressionArgumentsException extends FabricException
{
	private AbstractExpression expression;
	public ExpressionArgumentsException(String message)
	{
		super(message);
	}
	
	public ExpressionArgumentsException(String message, AbstractExpression expression)
	{
		super(message);
		this.expression = expression;
	}
	
	public AbstractExpression getExpression()
	{
		return expression;
	}

	@Override
	public String getPrefix()
	{
		return "Expression Execution Exception";
	}
}
