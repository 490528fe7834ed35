/*
 * Marker interface with no members; VariableAccessorExpression implements it.
 */
package com.alvitra.sef.evtrigger.function.expression;

public interface AssignableExpression {

}
