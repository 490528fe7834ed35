/*
 * Implements binary "-", at the same priority level as "+". Both operand values must be non-null,
 * and the left operand's type computes the difference. At validation, that same type decides
 * whether the right operand's type may be subtracted from it.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class MinusOperation extends AbstractBinaryOperationExpression {

    public MinusOperation() {
        super("-", Priority.PRIORITY9, true);
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult left, Expression.ValueTypeResult right, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // Null operands are rejected before the subtraction is delegated.
        checkArgumentsNotNull(left, right);
        return left.type.minus(left.value, left.type, right.value, right.type);
    }

    @Override
    protected void onValidate(Type<?> leftArgType, Type<?> rightArgType) throws ExpressionExecutionException, TypeConversionException {
        // The left type alone decides whether the pair is valid; rejection comes as
        // TypeConversionException.
        leftArgType.validateMinus(rightArgType);
    }
}
