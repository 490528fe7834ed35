/*
 * Implements the cast "(Type) expr". The result type is either given directly or, for a semantic
 * type named by a string, resolved at compile time, optionally as an array of that type.
 * Evaluation wraps the operand's accessor in an inner accessor that converts on read to the cast's
 * result type and passes writes to the operand unchanged, which lets a cast stand as an assignment
 * target. Validation tries the conversion early only for constant operands.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.AbstractTransactionalValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.ConstantExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class CastOperation extends AbstractUnaryOperationExpression implements AssignableExpression {
    /**
     * Set only by the name-based constructor. When non-null, onCompile resolves it to the result
     * type, and toString prints it in place of the result type.
     */
    private String semanctiTypeName;
    /**
     * When true, the resolved semantic type is wrapped as an array type before it becomes the
     * result type.
     */
    private boolean isArray = false;

    /**
     * The result type is known at construction, so onCompile has nothing to resolve.
     */
    public CastOperation(Type<?> type) {
        super("(" + type.getName() + ")", Priority.PRIORITY13, false);
        setResultType(type);
    }

    public CastOperation(String semanctiTypeName, boolean isArray) {
        super("(" + semanctiTypeName + ")", Priority.PRIORITY13, false);
        this.semanctiTypeName = semanctiTypeName;
        this.isArray = isArray;
    }

    @Override
    public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
        return new CastValueAccessor(arguments[0].evaluate(context));
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult result, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // evaluate is overridden and does not call this; reaching it throws an unchecked
        // exception.
        throw new RuntimeException("CastOperation.onEvaluateResult method whould be never called.");
    }

    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
        // Resolution needs the compile context, so a name-based cast has no result type until this
        // runs. A missing class becomes an execution error naming the type.
        if (semanctiTypeName != null) {
            try {
                Type<?> semType = TypeFactory.createSemanticTypeType(semanctiTypeName, context);
                if (isArray) semType = TypeFactory.createArrayType(semType);
                setResultType(semType);
            } catch (ClassNotFoundException e) {
                throw new ExpressionExecutionException("Failed to load object of type '" + semanctiTypeName + "'.", this, e);
            }
        }
        // The base compile runs only once the result type is in place.
        super.onCompile(context);
        return this;
    }

    @Override
    public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
        // Only the operand is validated here, not the base validation. A constant operand is
        // converted now, so an impossible cast of a literal fails at validation, while other
        // operands can fail only at run time.
        try {
            arguments[0].validate(context);
            if (arguments[0] instanceof ConstantExpression) {
                Expression.ValueTypeResult vtr = ((ConstantExpression) arguments[0]).evaluateValueType(context);
                getResultType().convertValue(vtr.value, vtr.type);
            }
        } catch (ValueConversionException vce) {
            throw new ExpressionExecutionException(vce.getMessage(), this, vce);
        }
    }

    @Override
    protected void onValidate(Type<?> argumentType) throws ExpressionExecutionException, TypeConversionException {
    }

    @Override
    protected void onToString(StringBuilder sb) {
        sb.append("(");
        if (semanctiTypeName != null)
            sb.append(semanctiTypeName);
        else
            sb.append(getResultType());
        sb.append(")");
        arguments[0].toString(sb);
    }

    /**
     * The accessor returned by evaluate. It reports the cast's result type whatever the parent's
     * type is, and reads and writes go through the parent.
     */
    class CastValueAccessor extends AbstractTransactionalValueAccessor {
        CastValueAccessor(ValueAccessor parentValueAccessor) {
            super(parentValueAccessor);
        }

        public Type<?> getType() {
            return CastOperation.this.getResultType();
        }

        protected Object onGetValue(TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
            Object val = parentValueAccessor.getValue(context);
            Type<?> pt = parentValueAccessor.getType();
            // This is an identity comparison of type objects. The same type returns the parent's
            // value unconverted; any other type goes through convertValue.
            if (pt == CastOperation.this.getResultType())
                return val;
            else
                return CastOperation.this.getResultType().convertValue(val, pt);
        }

        protected void onAssignValue(Object value, Type<?> type, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
            // Writes skip conversion and reach the parent with the caller's own value and type.
            parentValueAccessor.assignValue(value, type, context);
        }

        public String toString() {
            return CastOperation.this.toString();
        }

        protected void resolveTypeInRuntime(TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {

        }
    }
}
