/*
 * Implements binary "*", at the same priority level as "/". After a null check on both operand
 * values, the left operand's type computes the product. At validation, that same type decides
 * whether the right operand's type can be multiplied with it.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class MulOperation extends AbstractBinaryOperationExpression {
    public MulOperation() {
        super("*", Priority.PRIORITY10, true);
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult left, Expression.ValueTypeResult right, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // Null operands are refused here, so the type's mul never receives a missing value.
        checkArgumentsNotNull(left, right);
        return left.type.mul(left.value, left.type, right.value, right.type);
    }

    @Override
    protected void onValidate(Type<?> leftArgType, Type<?> rightArgType) throws ExpressionExecutionException, TypeConversionException {
        // The left type alone decides validity; rejection comes as TypeConversionException.
        leftArgType.validateMul(rightArgType);
    }
}
