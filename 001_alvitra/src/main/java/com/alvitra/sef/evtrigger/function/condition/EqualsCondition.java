/*
 * Tests two operand values for equality by passing both values and both types to the left
 * operand's type, which decides how the pair compares. Validation likewise asks the left type
 * whether the right type may be compared with it.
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
 * The equals condition.
 *
 */
public class EqualsCondition extends AbstractBinaryCondition {

    /**
     * Constructor.
     */
    // ---------------------------------------------------------------------------------------------

    public EqualsCondition() {
        super("==", Priority.PRIORITY6);
    }

    @Override
    protected Boolean onEvaluateResult(Expression.ValueTypeResult result1, Expression.ValueTypeResult result2,
                                       TriggerFunctionContext context) throws ExpressionExecutionException,
            ValueConversionException {

        // This is the four-argument equals defined on Type, not Object.equals. No null check on
        // the results runs first, unlike the ordering conditions, so null values reach the type's
        // comparison as they are.
        return result1.type.equals(result1.value, result1.type, result2.value, result2.type);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onValidate(Type<?> leftType, Type<?> rightType) throws ExpressionExecutionException,
            TypeConversionException {

        leftType.validateEquals(rightType);
    }
}
