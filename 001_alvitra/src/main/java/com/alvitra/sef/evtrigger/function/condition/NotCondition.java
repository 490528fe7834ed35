/*
 * Negates a single boolean operand. Validation requires the operand type to be boolean, and
 * evaluation checks the value at index 0 before inverting it. It carries the largest-numbered
 * priority constant of these conditions.
 */
package com.alvitra.sef.evtrigger.function.condition;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

/**
 * The not condition.
 *
 */
public class NotCondition extends AbstractUnaryCondition {

    /**
     * Constructor.
     */
    // ---------------------------------------------------------------------------------------------

    public NotCondition() {
        super("!", Priority.PRIORITY13);
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult result, TriggerFunctionContext context)
            throws ExpressionExecutionException, ValueConversionException {

        // The value check runs before the Boolean cast and unboxing on the next line, and index 0
        // identifies the only operand. For example, a true operand yields false.
        checkArgumentValueIsBoolean(result, 0);

        return !(Boolean) result.value;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onValidate(Type<?> argType) throws ExpressionExecutionException, TypeConversionException {

        checkTypesAreBoolean(argType);
    }
}
