/*
 * Contract for expression nodes. evaluate yields a ValueAccessor, validate checks the node without
 * producing a value, and each node reports its priority and result type and can render itself into
 * a StringBuilder.
 */
package com.alvitra.sef.evtrigger.function.expression;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.types.Type;

public interface Expression
{
	/**
	 * Mutable pair of an evaluated value and its type, filled by evaluateValueType.
	 */
	static class ValueTypeResult
	{
		public Object value;
		public Type<?> type;
		
		public ValueTypeResult(Object value, Type<?> type)
		{
			this.value = value;
			this.type = type;
		}
	}
	
	ValueAccessor evaluate(TriggerFunctionContext context)
			throws ExpressionExecutionException;
	
	void validate(TriggerFunctionContext context)
			throws ExpressionExecutionException;

	Priority getPriority();
	
	Type<?> getResultType();
	
	void toString(StringBuilder sb);
}
