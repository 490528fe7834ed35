/*
 * Implements binary "+", at the same priority level as "-". Both operand values must be non-null,
 * and the left operand's type computes the sum. At validation, that same type decides whether the
 * right operand's type can be added to it.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class SumOperation extends AbstractBinaryOperationExpression {

    public SumOperation() {
        super("+", Priority.PRIORITY9, true);
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult left, Expression.ValueTypeResult right, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // Null operands are rejected before the addition is delegated to the left type.
        checkArgumentsNotNull(left, right);
        return left.type.sum(left.value, left.type, right.value, right.type);
    }

    @Override
    protected void onValidate(Type<?> leftArgType, Type<?> rightArgType) throws ExpressionExecutionException, TypeConversionException {
        // The left type alone decides whether the pair is valid; rejection comes as
        // TypeConversionException.
        leftArgType.validateSum(rightArgType);
    }
}
