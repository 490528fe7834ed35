/*
 * Adapts the array-based hooks of AbstractOperationExpression to a single operand, for operators
 * such as ! and unary minus. The constructor fixes the argument count at 1, and the array
 * overrides pass index 0 on to the single-argument onEvaluateResult and onValidate that subclasses
 * implement.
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
 * Unary operations like (!, - etc.)
 * 
 */
public abstract class AbstractUnaryOperationExpression extends AbstractOperationExpression {
    /**
     * With resultTypeAsFirstArgument true, the result takes the operand's type; increment and
     * decrement pass true.
     */
    public AbstractUnaryOperationExpression(String operation, Priority priority, boolean resultTypeAsFirstArgument) {
        super(operation, priority, 1, resultTypeAsFirstArgument);
    }

    /* (non-Javadoc)
     * @see com.alvitra.sef.evtrigger.function.expression.operation.AbstractOperationExpression#onEvaluateResult(com.alvitra.sef.evtrigger.function.expression.Expression.ValueTypeResult[], com.alvitra.sef.evtrigger.function.TriggerFunctionContext)
     */
    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult[] results, TriggerFunctionContext context)
                                          throws ExpressionExecutionException, ValueConversionException {
        // The one operand has already been evaluated by the base evaluate, which wraps the
        // returned object as a read-only value.
        return onEvaluateResult(results[0], context);
    }

    /**
     * A ValueConversionException thrown here becomes an error message in the base evaluate that
     * quotes the single operand value.
     */
    protected abstract Object onEvaluateResult(Expression.ValueTypeResult result, TriggerFunctionContext context)
                                                   throws ExpressionExecutionException, ValueConversionException;

    /* (non-Javadoc)
     * @see com.alvitra.sef.evtrigger.function.expression.operation.AbstractOperationExpression#onValidate(com.alvitra.sef.evtrigger.function.expression.AbstractExpression[])
     */
    @Override
    protected void onValidate(AbstractExpression[] arguments) throws ExpressionExecutionException, TypeConversionException {
        // Receives the operand's result type after the operand itself has been validated;
        // increment and decrement check here that subtracting an INT is defined for it.
        onValidate(arguments[0].getResultType());
    }

    /**
     * A TypeConversionException thrown here is wrapped by the base validate into an expression
     * error for this operation.
     */
    protected abstract void onValidate(Type<?> type) throws ExpressionExecutionException, TypeConversionException;
}
