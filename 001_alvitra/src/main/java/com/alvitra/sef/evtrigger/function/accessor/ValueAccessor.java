/*
 * Defines how an evaluated expression exposes its value: a static type, a read that may depend on
 * the trigger context, and a write that may be rejected.
 */
package com.alvitra.sef.evtrigger.function.accessor;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public interface ValueAccessor {

    public Type<?> getType();

    public Object getValue(TriggerFunctionContext context) throws ExpressionExecutionException,
	    ValueConversionException;

    /**
     * valueType describes the incoming value, so an implementation can convert it to its own type
     * before storing it, as the array element accessor does.
     */
    public void assignValue(Object value, Type<?> valueType, TriggerFunctionContext context)
	    throws ExpressionExecutionException, ValueConversionException;

    public String toString();
}
