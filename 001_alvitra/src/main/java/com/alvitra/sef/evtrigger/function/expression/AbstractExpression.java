/*
 * Base class for expression tree nodes. It holds the operator priority, the result type, whether
 * the node was written in brackets, and links to the enclosing statement block and parent
 * expression. compile delegates to the subclass's onCompile. When that returns a different node,
 * compile copies this node's source positions and parents onto it and compiles it again until a
 * pass returns the same node or null. Rendering goes through toString(StringBuilder), which wraps
 * the subclass's onToString output in parentheses when inBrackets is set.
 */
package com.alvitra.sef.evtrigger.function.expression;

import com.alvitra.sef.evtrigger.function.AbstractPositional;
import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.statement.StatementBlock;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.slex.lang.completion.DSLCompletion;

public abstract class AbstractExpression extends AbstractPositional
	implements Expression
{
	private Priority priority;
	/**
	 * Stays null until a subclass calls setResultType, and getResultType returns it unchanged.
	 */
	private Type<?> resultType;
	/**
	 * Only affects rendering here: toString puts "(" and ")" around the onToString output.
	 */
	protected boolean inBrackets = false;
	
	private StatementBlock parentBlock;
	private AbstractExpression parentExpression;

	public AbstractExpression(Priority priority)
	{
		this.priority = priority;
	}
	
	@Override
	public Priority getPriority()
	{
		return priority;
	}

	protected void setResultType(Type<?> resultType)
	{
		this.resultType = resultType;
	}
	
	@Override
	public Type<?> getResultType()
	{
		return resultType;
	}
	
	public void setInBrackets(boolean inBrackets)
	{
		this.inBrackets = inBrackets;
	}
	
	public boolean isInBrackets()
	{
		return inBrackets;
	}
	
	public StatementBlock getParentBlock()
	{
		return parentBlock;
	}

	public void setParentBlock(StatementBlock parentBlock)
	{
		this.parentBlock = parentBlock;
	}

	public AbstractExpression getParentExpression()
	{
		return parentExpression;
	}

	public void setParentExpression(AbstractExpression parentExpression)
	{
		this.parentExpression = parentExpression;
	}
	
	public ValueTypeResult evaluateValueType(TriggerFunctionContext context)
			throws ExpressionExecutionException
	{
		ValueAccessor vaResult = evaluate(context);
		try {
			// The value is read through the accessor with the same context. A conversion failure
			// is rethrown as ExpressionExecutionException with this node attached, so the error
			// points at its source position.
			return new ValueTypeResult(vaResult.getValue(context), vaResult.getType());
		} catch (ValueConversionException e) {
			throw new ExpressionExecutionException(e.getMessage(), this, e);
		}
	}

	public AbstractExpression compile(TriggerFunctionContext context)
		throws ExpressionExecutionException
	{
		AbstractExpression result = onCompile(context);
		// If onCompile returns null or this node, nothing is copied, and that value goes back to
		// the caller unchanged.
		if(result != null && result != this)
		{
            AbstractExpression prev = null;
            
            // Carry positions and parents over to the new expression, then compile it until it no longer changes
            result.setBeginEndPositions(getBeginPosition(), getEndPosition());
            result.setParentBlock(getParentBlock());
            result.setParentExpression(getParentExpression());
            
            // Each pass compiles the current result, and the loop stops when compile returns the
            // same object or null. For example, a final variable replaced by a ConstantExpression
            // stops after one pass, because the constant's onCompile returns itself.
            while (prev != result && result != null) {
                prev = result;
                result = result.compile(context);
            }
		}
		
		return result;
	}
	
	protected abstract AbstractExpression onCompile(TriggerFunctionContext context) 
		throws ExpressionExecutionException;
	
	/**
	 * Subclasses that fold to a constant use this so the new node keeps this node's begin and end
	 * positions for error reporting.
	 */
	protected AbstractExpression createConstantExpressionWithClonePositional(Object result, Type<?> type)
	{
		ConstantExpression ce = new ConstantExpression(result, type);
		clonePositionsTo(ce);
		return ce;
	}
    
    /**
     * By default completion fails with this node attached, and subclasses that support it override
     * this.
     */
    public DSLCompletion complete(TriggerFunctionContext context) throws ExpressionExecutionException
    {
        throw new ExpressionExecutionException("This expression doesn't support completion.", this);
    }
	
	@Override
	public void toString(StringBuilder sb)
	{
		if (inBrackets)
			sb.append("(");
		
		onToString(sb);
		
		if (inBrackets)
			sb.append(")");
	}
	
	/**
	 * Writes the node without its own brackets, because toString(StringBuilder) adds them.
	 */
	protected abstract void onToString(StringBuilder sb);
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		toString(sb);
		return sb.toString();
	}
}
