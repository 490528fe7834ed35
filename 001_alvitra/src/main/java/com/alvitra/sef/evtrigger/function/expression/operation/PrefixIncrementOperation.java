/*
 * Implements prefix "++": the operand is written back increased by one, and the expression yields
 * the value read from the operand after the write.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class PrefixIncrementOperation extends AbstractIncrementDecrementUnaryOperationExpression {
    public PrefixIncrementOperation() {
        super("++", Priority.PRIORITY13);
    }

    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult result, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        // The operand is evaluated twice, once to write the value plus the integer 1 and once more
        // to read the stored value. For x = 5, both the variable and the result are 6.
        arguments[0].evaluate(context).assignValue(result.type.sum(result.value, result.type, 1, TypeFactory.INT), result.type, context);
        return arguments[0].evaluate(context).getValue(context);
    }
}
