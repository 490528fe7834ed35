/*
 * Implements the less-than test. Validation requires both operand types to be present and asks the
 * left type whether the right type is comparable for this operation. Evaluation runs the null
 * check on both results and then lets the left operand's type compare the two values. Its priority
 * constant is shared with the other ordering conditions and instanceof.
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
 * The lessthan condition.
 *
 */
public class LessThanCondition extends AbstractBinaryCondition {

    /**
     * Constructor.
     */
    // ---------------------------------------------------------------------------------------------

    public LessThanCondition() {
        super("<", Priority.PRIORITY7);
    }

    @Override
    protected Boolean onEvaluateResult(Expression.ValueTypeResult result1, Expression.ValueTypeResult result2,
                                       TriggerFunctionContext context) throws ExpressionExecutionException,
            ValueConversionException {

        // The null check on both results runs before the left type is asked for the comparison.
        checkArgumentsNotNull(result1, result2);

        return result1.type.lessthan(result1.value, result1.type,
                result2.value, result2.type);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onValidate(Type<?> leftType, Type<?> rightType) throws ExpressionExecutionException,
            TypeConversionException {

        checkTypesNotNull(leftType, rightType);

        // Only the left type is consulted, so operand order decides whose rules apply.
        leftType.validateLessthan(rightType);
    }
}
