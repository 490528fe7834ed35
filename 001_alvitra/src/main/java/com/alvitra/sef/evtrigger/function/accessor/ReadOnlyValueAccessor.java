/*
 * Wraps a fixed value and its type as a ValueAccessor. Reads return that value whatever the
 * context, and every assignment fails with ValueConversionException.
 */
package com.alvitra.sef.evtrigger.function.accessor;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class ReadOnlyValueAccessor implements ValueAccessor {

    private Object value;
    private Type<?> type;

    public ReadOnlyValueAccessor(Object value, Type<?> type) {
	this.value = value;
	this.type = type;
    }

    public Object getValue(TriggerFunctionContext context) throws ValueConversionException {

	return value;
    }

    public void assignValue(Object value, Type<?> valueType, TriggerFunctionContext context)
	    throws ValueConversionException {
	throw new ValueConversionException("Assign is forbidden to readonly value.");

    }

    public Type<?> getType() {
	return type;
    }

    public String toString() {
	// Returns null rather than the text "null" when the wrapped value is null.
	return value == null ? null : value.toString();
    }
}
