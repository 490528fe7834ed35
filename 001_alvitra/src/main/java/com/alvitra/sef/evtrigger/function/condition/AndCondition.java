/*
 * Computes a logical AND over its operand expressions by overriding the whole evaluation, so it
 * can stop early instead of computing both sides first. Operands are evaluated left to right, and
 * each is checked to hold a boolean. The first false operand ends the loop with a false result.
 * Validation requires both operand types to be present and boolean.
 */
package com.alvitra.sef.evtrigger.function.condition;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ReadOnlyValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

/**
 * The and condition.
 *
 */
public class AndCondition extends AbstractBinaryCondition {

    /**
     * Constructor.
     */
    // ---------------------------------------------------------------------------------------------

    public AndCondition() {
        super("&&", Priority.PRIORITY3);
    }

    @Override
    public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {

        Expression.ValueTypeResult[] results = new Expression.ValueTypeResult[arguments.length];

        // The loop covers every entry in arguments rather than a fixed two, so any number of
        // operands is handled the same way.
        for (int i = 0; i < arguments.length; i++) {
            results[i] = arguments[i].evaluateValueType(context);
            checkArgumentValueIsBoolean(results[i], i);
            // For operands (false, x), x is never evaluated, so any error x would raise goes
            // unreported.
            if ((Boolean) results[i].value == false) {
                return new ReadOnlyValueAccessor(false, TypeFactory.BOOLEAN);
            }
        }
        // This line is reached only when every operand was true, which includes an empty arguments
        // array.
        return new ReadOnlyValueAccessor(true, TypeFactory.BOOLEAN);
    }

    @Override
    protected Boolean onEvaluateResult(Expression.ValueTypeResult result1, Expression.ValueTypeResult result2,
                                       TriggerFunctionContext context) throws ExpressionExecutionException,
            ValueConversionException {

        // The evaluate override above computes the result itself and never calls this hook, so any
        // call here fails with an ExpressionExecutionException.
        throw new ExpressionExecutionException("onEvaluateResult method is forbidden for class AndCondition.", this);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onValidate(Type<?> leftType, Type<?> rightType) throws ExpressionExecutionException,
            TypeConversionException {

        checkTypesNotNull(leftType, rightType);
        checkTypesAreBoolean(leftType, rightType);
    }
}
