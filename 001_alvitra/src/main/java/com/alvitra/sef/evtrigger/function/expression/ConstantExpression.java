/*
 * Leaf node holding a fixed value of a given type. A String value that TypeFactory.isHex accepts
 * is replaced at construction by the result of TypeFactory.fromHex. Both evaluate and validate run
 * the stored value through the result type's convertValue, so a value that cannot convert fails
 * validation the same way it would fail evaluation. onCompile returns this node, which ends the
 * fixed-point loop in compile.
 */
package com.alvitra.sef.evtrigger.function.expression;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ReadOnlyValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class ConstantExpression extends AbstractExpression
{
	private Object value;
	
	public ConstantExpression(Object value, Type<?> resultType)
	{
		super(Priority.PRIORITY1);
		this.value = value;
		setResultType(resultType);
		
		// check if it is hex string and transform it to binary object
		if (value instanceof String && TypeFactory.isHex((String) value)) {
			this.value = TypeFactory.fromHex((String) value);
		}
	}
	
	@Override
	public ValueAccessor evaluate(TriggerFunctionContext context)
			throws ExpressionExecutionException
	{
		try {
			// The value is kept unconverted and converted again on each evaluation.
			return new ReadOnlyValueAccessor(getResultType().convertValue(value, getResultType()), getResultType());
		} catch (ValueConversionException e) {
			throw new ExpressionExecutionException(e.getMessage(), this, e);
		}
	}

	@Override
	public void validate(TriggerFunctionContext context)
			throws ExpressionExecutionException
	{
		try {
			// The converted value is discarded; this only checks that the conversion succeeds.
			getResultType().convertValue(value, getResultType());
		} catch (ValueConversionException e) {
			throw new ExpressionExecutionException(e.getMessage(), this, e);
		}
	}

	@Override
	protected void onToString(StringBuilder sb)
	{
		// Escapes the stored value, which may already be the object produced from a hex string.
		sb.append(getResultType().escapeValue(value));
	}

	@Override
	protected AbstractExpression onCompile(TriggerFunctionContext context)
			throws ExpressionExecutionException
	{
		// always return itself
		return this;
	}
}
