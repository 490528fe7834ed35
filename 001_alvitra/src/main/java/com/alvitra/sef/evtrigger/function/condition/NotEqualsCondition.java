/*
 * Gives the negation of the left type's equality comparison. It validates with the same
 * validateEquals call as the equals condition, so == and != accept exactly the same operand type
 * pairs.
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
 * The notequals condition.
 *
 */
public class NotEqualsCondition extends AbstractBinaryCondition {

    /**
     * Constructor.
     */
    // ---------------------------------------------------------------------------------------------

    public NotEqualsCondition() {
        super("!=", Priority.PRIORITY6);
    }

    @Override
    protected Boolean onEvaluateResult(Expression.ValueTypeResult result1, Expression.ValueTypeResult result2,
                                       TriggerFunctionContext context) throws ExpressionExecutionException,
            ValueConversionException {

        // Any pair that the type's equals reports as equal yields false here. As in the equals
        // condition, no null check on the results runs first, so null values go straight to the
        // type.
        return !result1.type.equals(result1.value, result1.type, result2.value, result2.type);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onValidate(Type<?> leftType, Type<?> rightType) throws ExpressionExecutionException,
            TypeConversionException {

        // This is the same check the equals condition makes, so the two operators stay consistent.
        leftType.validateEquals(rightType);
    }
}
