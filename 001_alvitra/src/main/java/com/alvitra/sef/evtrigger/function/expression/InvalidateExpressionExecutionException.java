/*
 * Subtype of ExpressionExecutionException with pass-through constructors only, so callers can
 * catch it separately from other execution errors.
 */
package com.alvitra.sef.evtrigger.function.expression;

public class InvalidateExpressionExecutionException extends ExpressionExecutionException {

    public InvalidateExpressionExecutionException(String message) {
        super(message);
    }

    public InvalidateExpressionExecutionException(String error, AbstractExpression expression) {
        super(error, expression);
    }
    
    
}
