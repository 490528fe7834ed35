/*
 * Implements the binary "^" operator. Both operand values must be present, and the left operand's
 * type computes the power. The same left type decides at validation whether the right operand's
 * type is accepted.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class DegreeOperation extends AbstractBinaryOperationExpression {

    public DegreeOperation() {
        super("^", Priority.PRIORITY11, true);
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult left, Expression.ValueTypeResult right, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // Null operand values are rejected before the type is asked to compute anything.
        checkArgumentsNotNull(left, right);
        return left.type.degree(left.value, left.type, right.value, right.type);
    }

    @Override
    protected void onValidate(Type<?> leftArgType, Type<?> rightArgType) throws ExpressionExecutionException, TypeConversionException {
        // Only the left type judges the pair; a rejected combination surfaces as
        // TypeConversionException.
        leftArgType.validateDegree(rightArgType);
    }
}
