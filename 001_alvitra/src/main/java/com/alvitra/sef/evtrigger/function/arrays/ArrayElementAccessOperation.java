/*
 * Implements the index operator. Compilation checks that the index converts to int and that the
 * target is an array or an object, and narrows the result to the element type when the array type
 * is known up front. Evaluation returns an accessor bound to the array's accessor. That accessor
 * evaluates the index on each read or write, resolves the element type from the runtime array
 * class when the static type is generic, and after a write sends a change notice to the array's
 * accessor through its transactional base class.
 */
package com.alvitra.sef.evtrigger.function.arrays;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.AbstractTransactionalValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionArgumentsException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.operation.AbstractBinaryOperationExpression;
import com.alvitra.sef.evtrigger.function.types.ArrayType;
import com.alvitra.sef.evtrigger.function.types.ObjectType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class ArrayElementAccessOperation extends AbstractBinaryOperationExpression implements AssignableExpression {

    public ArrayElementAccessOperation() {
	super("[]", Priority.PRIORITY14, false);
	// Starts as the generic object type until onCompile or resolveTypeInRuntime narrows it.
	setResultType(TypeFactory.createObjectType());
    }

    protected void onValidateArguments() throws ExpressionArgumentsException {
	if (!(arguments[1] instanceof AbstractExpression)) {
	    throw new ExpressionArgumentsException("Dot operations expects abstract expression as second argument.",
		    arguments[1]);
	}
    }

    /**
     * Left empty: the type checks for this operator run in onCompile.
     */
    protected void onValidate(Type<?> argType1, Type<?> argType2) throws ExpressionExecutionException,
	    TypeConversionException {
    }

    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
	// Both arguments are replaced by their compiled forms before their result types are read
	// below.
	arguments[0] = arguments[0].compile(context);
	arguments[1] = arguments[1].compile(context);
	try {
	    // Called only for the exception it throws when the index type cannot become int; that
	    // exception is rethrown naming the index argument.
	    TypeFactory.INT.canConvert(arguments[1].getResultType());
	} catch (TypeConversionException ex) {
	    throw new ExpressionExecutionException(ex.getMessage(), arguments[1], ex);
	}
	Types parentType = arguments[0].getResultType().getType();
	if (parentType != Types.ARRAY && parentType != Types.OBJECT)
	    throw new ExpressionExecutionException("Failed to access array by index for object of type '"
		    + arguments[0].getResultType().getName() + "'.", this);
	// For example, a target typed as an array of int makes the result int. An array whose element
	// type is an ObjectType keeps the generic result, which is resolved at runtime.
	if (parentType == Types.ARRAY) {
	    ArrayType parentArrayType = (ArrayType) arguments[0].getResultType();
	    if (!(parentArrayType.getElementType() instanceof ObjectType))
		setResultType(parentArrayType.getElementType());
	}

	return this;
    }

    protected Object onEvaluateResult(Expression.ValueTypeResult argValueResult1,
	    Expression.ValueTypeResult argValueResult2, TriggerFunctionContext context)
	    throws ExpressionExecutionException, ValueConversionException {
	// never call
	return null;
    }

    public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
	// Only the target is evaluated here; the index expression is evaluated afresh on each read or
	// write in getSetValue.
	return new ArrayElementByIndexAccessor(arguments[0].evaluate(context));
    }

    public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
    }

    @Override
    protected void onToString(StringBuilder builder) {
	arguments[0].toString(builder);
	builder.append("[");
	arguments[1].toString(builder);
	builder.append("]");
    }

    /**
     * Reads or writes one element of the array produced by the parent accessor.
     */
    class ArrayElementByIndexAccessor extends AbstractTransactionalValueAccessor {

	ArrayElementByIndexAccessor(ValueAccessor parentValueAccessor) {
	    super(parentValueAccessor);
	}

	/**
	 * Shares the enclosing operation's result type, so setResultType in resolveTypeInRuntime also
	 * changes the operation's type.
	 */
	public Type<?> getType() {
	    return getResultType();
	}

	protected Object onGetValue(TriggerFunctionContext context) throws ExpressionExecutionException,
		ValueConversionException {
	    return getSetValue(null, null, context, false);
	}

	protected void onAssignValue(Object value, Type<?> valueType, TriggerFunctionContext context)
		throws ExpressionExecutionException, ValueConversionException {
	    getSetValue(value, valueType, context, true);
	}

	protected void resolveTypeInRuntime(TriggerFunctionContext context) throws ExpressionExecutionException,
		ValueConversionException {
	    // Without a context or with a null array, resolution is skipped and the compile-time type
	    // is kept.
	    Object parentValue = parentValueAccessor.getValue(context);
	    if (context == null || parentValue == null)
		return;
	    Type<?> parentType = parentValueAccessor.getType();
	    // Applies when the static type leaves the element generic, either as an object-element
	    // array or as OBJECT, and the runtime value is a Java array; the element type is then
	    // taken from the array class's component type.
	    if ((parentType.getType() == Types.ARRAY && ((ArrayType) parentType).getElementType() instanceof ObjectType || parentType
		    .getType() == Types.OBJECT) && parentValue.getClass().isArray()) {
		setResultType(TypeFactory.resolveType(parentValue.getClass().getComponentType(), context));
	    }

	}

	/**
	 * Does both reads and writes: isSet selects the path, and a write always returns null.
	 */
	private Object getSetValue(Object value, Type<?> valueType, TriggerFunctionContext context, boolean isSet)
		throws ExpressionExecutionException, ValueConversionException {
	    Object parentValue = parentValueAccessor.getValue(context);
	    if (parentValue == null)
		throw new ExpressionExecutionException("Failed to access array element on null object '"
			+ arguments[0].toString() + "'.", arguments[0]);
	    if (!parentValue.getClass().isArray())
		throw new ExpressionExecutionException("Failed to access array element on object of not array type '"
			+ arguments[0].toString() + "'.", arguments[0]);
	    try {
		Expression.ValueTypeResult indexResult = arguments[1].evaluateValueType(context);
		// The index is converted to int here; a conversion failure is reported through the catch
		// below as an error on this operation.
		int index = TypeFactory.INT.convertValue(indexResult.value, indexResult.type);
		Object[] parentArrayValue = (Object[]) parentValue;
		// For an array of length 3, index 3 fails with "Index 3 out of bounds [0, 3).", and index
		// -1 is also rejected.
		if (index >= parentArrayValue.length || index < 0)
		    throw new ExpressionExecutionException("Index " + index + " out of bounds [0, "
			    + parentArrayValue.length + ").", arguments[1]);
		Object result = null;
		if (isSet) {
		    // The incoming value is converted to this accessor's current type, which may be the
		    // runtime-resolved element type, before it is stored.
		    parentArrayValue[index] = getType().convertValue(value, valueType);
		} else {
		    result = parentArrayValue[index];
		}
		return result;
	    } catch (ValueConversionException ex) {
		throw new ExpressionExecutionException(ex.getMessage(), ArrayElementAccessOperation.this, ex);
	    }

	}

	public String toString() {
	    return ArrayElementAccessOperation.this.toString();
	}

    }
}
