/*
 * Adds a change notice to ValueAccessor, so that an accessor whose child was written can react and
 * pass the notice on to its own parent.
 */
package com.alvitra.sef.evtrigger.function.accessor;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public interface TransactionalValueAccessor extends ValueAccessor {

    /**
     * Called after a child accessor assigns a value, as AbstractTransactionalValueAccessor does
     * after onAssignValue.
     */
    public void valueChanged(TriggerFunctionContext context) throws ExpressionExecutionException,
	    ValueConversionException;
}
