/*
 * Adapts the array-based hooks of AbstractOperationExpression to a left/right form by fixing the
 * argument count at 2. The array overrides for evaluation and validation unpack index 0 as the
 * left operand and index 1 as the right. Concrete binary operators implement only the two-argument
 * onEvaluateResult and onValidate.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

/**
 * Binary operation expression. Passes its two arguments to the abstract two-argument
 * onEvaluateResult and onValidate methods.
 * 
 */
public abstract class AbstractBinaryOperationExpression extends AbstractOperationExpression {
    /**
     * With resultTypeAsFirstArgument true, the result type follows the left operand, and the base
     * evaluate converts the computed value back to it.
     */
    public AbstractBinaryOperationExpression(final String operation, final Priority priority, boolean resultTypeAsFirstArgument) {
        super(operation, priority, 2, resultTypeAsFirstArgument);
    }

    /* (non-Javadoc)
     * @see com.alvitra.sef.evtrigger.function.expression.operation.AbstractOperationExpression#onEvaluateResult(com.alvitra.sef.evtrigger.function.expression.Expression.ValueTypeResult[], com.alvitra.sef.evtrigger.function.TriggerFunctionContext)
     */
    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult[] results,
                                      TriggerFunctionContext context)
                                              throws ExpressionExecutionException, ValueConversionException {
        // Index 0 is the left operand because setArguments pops the right operand first; the base
        // evaluate has already evaluated both values, left before right.
        return onEvaluateResult(results[0], results[1], context);
    }

    /**
     * A ValueConversionException thrown here becomes an error message in the base evaluate that
     * quotes both operand values.
     */
    protected abstract Object onEvaluateResult(Expression.ValueTypeResult leftResult,
                                               Expression.ValueTypeResult rightResult,
                                               TriggerFunctionContext context)
                                                       throws ExpressionExecutionException, ValueConversionException;

    /* (non-Javadoc)
     * @see com.alvitra.sef.evtrigger.function.expression.operation.AbstractOperationExpression#onValidate(com.alvitra.sef.evtrigger.function.expression.AbstractExpression[])
     */
    @Override
    protected void onValidate(AbstractExpression[] arguments) throws ExpressionExecutionException,
    TypeConversionException {
        // Both argument expressions have already been validated by the base validate, so their
        // result types are settled when passed here.
        onValidate(arguments[0].getResultType(), arguments[1].getResultType());
    }

    /**
     * A TypeConversionException thrown here is wrapped by the base validate into an expression
     * error for this operation.
     */
    protected abstract void onValidate(Type<?> leftType, Type<?> rightType) throws ExpressionExecutionException,
    TypeConversionException;
}
