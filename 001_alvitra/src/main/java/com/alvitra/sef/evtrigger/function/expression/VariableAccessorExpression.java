/*
 * Node that reads a Variable, and evaluate returns that Variable itself as the ValueAccessor.
 * create picks the subclass from isFinal. Final variables get
 * ConstantVariableAccessorExpressionImpl, whose onCompile swaps itself for a ConstantExpression
 * once the variable is initialized. Other variables get VariableAccessorExpressionImpl, which
 * reads its result type from the variable on each call. validate tries to resolve event types that
 * have an id but lack semantic type names.
 */
package com.alvitra.sef.evtrigger.function.expression;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.statement.Variable;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.Type;

public abstract class VariableAccessorExpression extends AbstractExpression
	implements AssignableExpression
{
	protected Variable variable;
	
	/**
	 * Private, so instances come only through create and the nested subclasses. The variable must
	 * be non-null because its type is read here.
	 */
	private VariableAccessorExpression(Variable variable)
	{
		super(Priority.PRIORITY1);
		this.variable = variable;
		setResultType(variable.getType());
	}
	
	public static VariableAccessorExpression create(Variable variable)
	{
		if( variable.isFinal() )
			return new ConstantVariableAccessorExpressionImpl(variable);
		else
			return new VariableAccessorExpressionImpl(variable);
	}
	
	public static class VariableAccessorExpressionImpl extends VariableAccessorExpression
	{

		VariableAccessorExpressionImpl(Variable variable)
		{
			super(variable);
		}
		
		@Override
		public Type<?> getResultType()
		{
			// The type is read from the variable on each call, so a later change to the variable's
			// type is seen.
			if( variable != null )
				return variable.getType();
			else
				return super.getResultType();
		}
	}
	
	static class ConstantVariableAccessorExpressionImpl extends VariableAccessorExpression
	{

		ConstantVariableAccessorExpressionImpl(Variable variable)
		{
			super(variable);
		}

		@Override
		protected AbstractExpression onCompile(TriggerFunctionContext context)
				throws ExpressionExecutionException
		{
			if( variable.isFinal() && variable.isInitialized() )
			{
				// The new constant has no positions yet, but AbstractExpression.compile copies
				// this node's positions and parents onto it.
				return new ConstantExpression(variable.getValue(), variable.getType());
			}
			else
				return this;
		}
	}
	
	@Override
	public ValueAccessor evaluate(TriggerFunctionContext context)
			throws ExpressionExecutionException
	{
		// Returns the live variable rather than a snapshot of its value.
		return this.variable;
	}

	@Override
	protected AbstractExpression onCompile(TriggerFunctionContext context)
			throws ExpressionExecutionException
	{
		return this;
	}

	@Override
	public void validate(TriggerFunctionContext context)
			throws ExpressionExecutionException
	{
		// for event type, try validate it for satisfying event type.
		if (getResultType() instanceof EventType) {
			EventType et = 
				(EventType) getResultType();
			
			// resolve when an event id is set but the semantic type is not known yet
			if (et.getEventId() != null && et.getEventId().length() > 0 && 
				(et.getSemanticTypeName() == null || et.getSemanticTypeClassName() == null)) 
			{
				// Resolution failures are swallowed, so this validate never throws.
				try {
					et.resolveEventType(context);
				} catch (Exception e) {
					// cannot resolve it, never mind
				}
			}
		}
	}

	public Variable getVariable()
	{
		return variable;
	}

	@Override
	protected void onToString(StringBuilder sb)
	{
		// Renders the variable's name in place of its value.
		sb.append(variable.getName());
	}
}
