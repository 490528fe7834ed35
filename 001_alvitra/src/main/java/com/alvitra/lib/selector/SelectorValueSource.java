/*
 * Resolves a variable expression to its value for a source object that supplies selector values.
 */
package com.alvitra.lib.selector;

public interface SelectorValueSource {
    Object getValue(VariableSelectorExpression varExpr)
            throws SelectorEvaluationException;
}
