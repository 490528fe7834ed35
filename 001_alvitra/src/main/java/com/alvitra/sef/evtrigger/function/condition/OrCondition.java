/*
 * Computes a logical OR by overriding the whole evaluation. Operands are evaluated left to right,
 * and the first operand whose value is true returns true. Each evaluated operand is first checked
 * to hold a boolean. Validation needs both operand types to be present and boolean. Its priority
 * constant is the lowest-numbered of these conditions.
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
 * The or condition.
 *
 */
public class OrCondition extends AbstractBinaryCondition {

    /**
     * Constructor.
     */
    // ---------------------------------------------------------------------------------------------

    public OrCondition() {
        super("||", Priority.PRIORITY2);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {

        Expression.ValueTypeResult[] results = new Expression.ValueTypeResult[arguments.length];

        // The loop covers every entry in arguments, so more than two operands are handled the same
        // way.
        for (int i = 0; i < arguments.length; i++) {
            results[i] = arguments[i].evaluateValueType(context);
            checkArgumentValueIsBoolean(results[i], i);
            // For operands (true, x), x is never evaluated and cannot raise an error. For (false,
            // true), both operands are evaluated and the result is true.
            if ((Boolean) results[i].value == true) {
                return new ReadOnlyValueAccessor(true, TypeFactory.BOOLEAN);
            }
        }
        // This line is reached only when no operand was true, which includes an empty arguments
        // array.
        return new ReadOnlyValueAccessor(false, TypeFactory.BOOLEAN);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Boolean onEvaluateResult(Expression.ValueTypeResult result1, Expression.ValueTypeResult result2,
                                       TriggerFunctionContext context) throws ExpressionExecutionException,
            ValueConversionException {

        // The evaluate override computes the result itself and never calls this hook, so a call
        // here always ends in an ExpressionExecutionException rather than a value.
        throw new ExpressionExecutionException("onEvaluateResult method is forbidden for class OrCondition.", this);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onValidate(Type<?> leftType, Type<?> rightType) throws ExpressionExecutionException,
            TypeConversionException {

        checkTypesNotNull(leftType, rightType);
        checkTypesAreBoolean(leftType, rightType);
    }
}
