/*
 * Implements unary minus, at the same priority level as casts and the prefix "++" and "--". The
 * operand's value must be non-null, and its own type computes the negation. At validation, that
 * type decides whether negation applies to it at all.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class NegativeOperation extends AbstractUnaryOperationExpression {
    public NegativeOperation() {
        super("-", Priority.PRIORITY13, true);
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult result, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // A null operand is rejected before the type is asked to negate it.
        checkArgumentsNotNull(result);
        return result.type.negative(result.value, result.type);
    }

    @Override
    protected void onValidate(Type<?> argumentType) throws ExpressionExecutionException, TypeConversionException {
        // Only the operand's type decides whether unary minus is allowed; a refusal comes as
        // TypeConversionException.
        argumentType.validateNegative();
    }
}
