package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionArgumentsException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

/**
 * Common handling for the increment and decrement operations. As they are very similar in
 * implementation, one class handles both operations.
 * 
 */
public abstract class AbstractIncrementDecrementUnaryOperationExpression extends AbstractUnaryOperationExpression {
    /**
     * Increment and decrement always take their result type from the operand, so for example x++
     * on an int stays int.
     */
    public AbstractIncrementDecrementUnaryOperationExpression(String operationName, Priority priority) {
        super(operationName, priority, true);
    }

    @Override
    protected void onValidateArguments() throws ExpressionArgumentsException {
        // The operand must be assignable, because the new value is written back; for example, 5++
        // is rejected when the arguments are set.
        if (!(arguments[0] instanceof AssignableExpression)) {
            throw new ExpressionArgumentsException("Operation " + operationName + " expects variable as argument.", arguments[0]);
        }
    }

    @Override
    protected void onValidate(Type<?> type) throws ExpressionExecutionException, TypeConversionException {
        // One check covers both operations: any type that supports (value - int) is taken to
        // support ++ and --.
        try {
            // validates if (value - int) is available, for all types which support increment
            // decrement, in this expression it should be sufficient
            type.validateMinus(TypeFactory.INT);
        } catch (TypeConversionException e) {
            throw new TypeConversionException("Operation 'increment/decrement' not available for type '" + type.getName() + "'.", e);
        }
    }
}
