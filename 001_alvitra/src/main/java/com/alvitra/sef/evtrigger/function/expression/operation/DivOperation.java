/*
 * Implements binary "/", at the same priority level as "*". After both operand values are checked
 * for null, the left operand's type performs the division. At validation, that same type decides
 * whether the right operand's type can divide it.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class DivOperation extends AbstractBinaryOperationExpression {
    public DivOperation() {
        super("/", Priority.PRIORITY10, true);
    }
    
    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult left, Expression.ValueTypeResult right, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // Null operands are refused here, so the type's divide never receives a missing value.
        checkArgumentsNotNull(left, right);
        return left.type.divide(left.value, left.type, right.value, right.type);
    }

    @Override
    protected void onValidate(Type<?> leftArgType, Type<?> rightArgType) throws ExpressionExecutionException, TypeConversionException {
        // The left type alone decides validity; rejection comes as TypeConversionException.
        leftArgType.validateDivide(rightArgType);
    }
}
