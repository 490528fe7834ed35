/*
 * Implements reading `length` on an array-valued expression as an int. Compilation accepts a
 * parent whose static type is array or object. Each read evaluates the parent again, checks that
 * it is a non-null Java array, and returns its length. Every assignment is rejected.
 */
package com.alvitra.sef.evtrigger.function.arrays;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;

public class ArrayLengthAccessorExpression extends AbstractExpression {

    private AbstractExpression parentExpression;

    public ArrayLengthAccessorExpression(AbstractExpression parentExpression) {
	super(Priority.PRIORITY14);
	this.parentExpression = parentExpression;
	// The result type is fixed at INT whatever the array's element type.
	setResultType(TypeFactory.INT);
    }

    public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
	// Returns a new accessor each time; the parent is not evaluated until that accessor's getValue
	// is called.
	return new ArrayLengthAccessor();
    }

    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
	Type<?> parentType = parentExpression.getResultType();
	// OBJECT is accepted because whether the value is an array is only known at runtime, where
	// getValue checks it.
	if (parentType.getType() != Types.ARRAY && parentType.getType() != Types.OBJECT)
	    throw new ExpressionExecutionException("Failed to access field 'length' for object of type '"
		    + parentType.getName() + "'.", this);
	return this;
    }

    public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
	parentExpression.validate(context);
    }

    protected void onToString(StringBuilder builder) {
	parentExpression.toString(builder);
	builder.append(".length");
    }

    class ArrayLengthAccessor implements ValueAccessor {

	public ArrayLengthAccessor() {
	}

	public Type<?> getType() {
	    return getResultType();
	}

	public Object getValue(TriggerFunctionContext context) throws ExpressionExecutionException {
	    // The parent is evaluated on every read, and nothing is cached between calls.
	    Object parentValue = parentExpression.evaluateValueType(context).value;
	    if (parentValue == null)
		throw new ExpressionExecutionException("Failed to access 'length' in null object '"
			+ parentExpression.toString() + "'.", parentExpression);
	    if (!parentValue.getClass().isArray())
		throw new ExpressionExecutionException("Failed to access 'length' in not array object '"
			+ parentExpression.toString() + "'.", parentExpression);
	    // The int length is autoboxed to an Integer for the Object return type.
	    return ((Object[]) parentValue).length;
	}

	public void assignValue(Object value, Type<?> valueType, TriggerFunctionContext context)
		throws ExpressionExecutionException {
	    throw new ExpressionExecutionException("Assign operation not allowed for array length.", parentExpression);
	}

	public String toString() {
	    return ArrayLengthAccessorExpression.this.toString();
	}

    }
}
