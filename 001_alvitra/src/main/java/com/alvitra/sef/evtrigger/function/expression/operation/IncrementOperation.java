/*
 * Implements postfix "++": the operand is written back increased by one, and the expression yields
 * the operand's value from before the write.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class IncrementOperation extends AbstractIncrementDecrementUnaryOperationExpression {
    public IncrementOperation() {
        super("++", Priority.PRIORITY14);
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult result, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // The operand's type adds the integer 1, and the sum is assigned through a fresh
        // evaluation of the operand with the original type. result.value is returned, so for x = 5
        // the variable becomes 6 and the expression gives 5.
        arguments[0].evaluate(context).assignValue(result.type.sum(result.value, result.type, 1, TypeFactory.INT), result.type, context);
        return result.value;
    }

    @Override
    protected void onToString(StringBuilder sb) {
        // Printed after the operand, as x++.
        arguments[0].toString(sb);
        sb.append(operationName);
    }
}
