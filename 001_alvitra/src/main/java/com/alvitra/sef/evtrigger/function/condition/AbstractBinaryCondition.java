package com.alvitra.sef.evtrigger.function.condition;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.expression.operation.AbstractBinaryOperationExpression;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

/**
 * The root class of all binary condition expressions.
 *
 */
public abstract class AbstractBinaryCondition extends AbstractBinaryOperationExpression {

	/**
	 * Constructor.
	 *
	 * @param operation   The operation name.
	 * @param priority    The priority.
	 */
	// ---------------------------------------------------------------------------------------------

    public AbstractBinaryCondition(String operation, Priority priority) {
        // The third argument is passed as false for every binary condition; its meaning is set by
        // the superclass.
        super(operation, priority, false);
        // Every binary condition yields a boolean, whatever its operand types, so the result type
        // is fixed here.
        setResultType(TypeFactory.BOOLEAN);
    }
}
