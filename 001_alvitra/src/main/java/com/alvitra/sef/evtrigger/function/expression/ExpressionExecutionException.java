/*
 * Error raised while evaluating, validating or compiling an expression, optionally carrying the
 * failing node and an underlying cause.
 */
package com.alvitra.sef.evtrigger.function.expression;

import com.alvitra.sef.FabricException;

public class ExpressionExecutionException extends FabricException
{
	/**
	 * Because the field is transient, it is skipped during Java serialization, so getExpression
	 * returns null on a deserialized copy.
	 */
	private transient AbstractExpression expression;
	
	public ExpressionExecutionException(String message)
	{
		super(message);
	}
	
	public ExpressionExecutionException(String message, AbstractExpression expression)
	{
		super(message);
		this.expression = expression;
	}
	
	public ExpressionExecutionException(String message, AbstractExpression expression, Throwable cause)
	{
		super(message, cause);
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
