package com.alvitra.sef.evtrigger.function.condition;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.expression.operation.AbstractUnaryOperationExpression;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

/**
 * The root class for all unary condition expressions.
 *
 */
public abstract class AbstractUnaryCondition extends AbstractUnaryOperationExpression {

    /**
     * Constructor.
     *
     * @param operation    The operation.
     * @param priority     The priority.
     */
    // ---------------------------------------------------------------------------------------------

    public AbstractUnaryCondition(String operation, Priority priority) {
        // The third argument is passed as false for every unary condition; its meaning is set by
        // the superclass.
        super(operation, priority, false);
        // Every unary condition yields a boolean, so the result type is fixed here.
        setResultType(TypeFactory.BOOLEAN);
    }
}
