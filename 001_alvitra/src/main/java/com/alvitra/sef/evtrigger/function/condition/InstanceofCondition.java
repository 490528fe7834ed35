/*
 * Tests whether the left operand's run-time object is an instance of a type named by the right
 * operand's value. The name is matched, ignoring case, against the map and queue tokens, which
 * select java.util.Map and java.util.Queue. Any other name is resolved through TypeFactory and
 * loaded by the context. Validation accepts any operand types, so every check happens during
 * evaluation.
 */
package com.alvitra.sef.evtrigger.function.condition;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionTokenType;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.util.Map;
import java.util.Queue;

/**
 * The instanceof condition.
 *
 */
public class InstanceofCondition extends AbstractBinaryCondition {

    /**
     * Constructor.
     */
    // ---------------------------------------------------------------------------------------------

    public InstanceofCondition() {
        super("instanceof", Priority.PRIORITY7);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Boolean onEvaluateResult(Expression.ValueTypeResult result1, Expression.ValueTypeResult result2,
                                       TriggerFunctionContext ctx) throws ExpressionExecutionException,
            ValueConversionException {

        if (result1.value == null) {
            // A null object is never an instance of any type.
            return false;
        }
        Object object = result1.value;
        // The right value is cast to String, so the right operand must yield a string at run time.
        String typeName = (String) result2.value;
        Class<?> clazz = null;
        if (typeName.equalsIgnoreCase(TriggerFunctionTokenType.MAP.getValue())) {
            clazz = Map.class;
        } else if (typeName.equalsIgnoreCase(TriggerFunctionTokenType.QUEUE.getValue())) {
            clazz = Queue.class;
        } else {
            try {
                Type<?> type = TypeFactory.createType(typeName, ctx);
                if (type == null) {
                    throw new ExpressionExecutionException("Type '" + typeName + "' not found.", this);
                }
                // The Type supplies only a Java class name, and the context loads the class. A
                // ClassNotFoundException is rethrown as an execution error that names the
                // requested type. The not-found exception thrown just above is not caught here, so
                // it passes through unchanged.
                clazz = ctx.loadClass(type.getJavaClassName());
            } catch (ClassNotFoundException e) {
                throw new ExpressionExecutionException("Failed to load class '" + typeName + "'.", this);
            }
        }
        // isAssignableFrom also accepts subclasses and implementations. For example, a
        // java.util.LinkedList value tested against the queue token gives true because LinkedList
        // implements Queue.
        return clazz.isAssignableFrom(object.getClass());
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onValidate(Type<?> leftType, Type<?> rightType) throws ExpressionExecutionException,
            TypeConversionException {

        // No checks.
    }
}
