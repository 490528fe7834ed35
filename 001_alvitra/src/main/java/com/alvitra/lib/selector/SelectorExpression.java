package com.alvitra.lib.selector;

import com.alvitra.lib.evqueue.Matcher;
import com.alvitra.sdo.CloneableDataObject;

/**
 * Base class for any selector expressions.
 */
public abstract class SelectorExpression
    extends CloneableDataObject
    implements Matcher<Object> {

    /**
     * The main method, that evaluates selector expression.
     * @param srcObj Source object to be evaluated against.
     * @return Result of evaluation.
     * @throws SelectorEvaluationException If something goes wrong.
     */
    protected abstract Object evaluate(Object srcObj)
            throws SelectorEvaluationException;

    /**
     * A 'matches' method.
     * @param object Object to check.
     * @return 'true' if the object matches the selector, otherwise 'false'.
     */
    @Override
    public boolean matches(Object object) {
        // Any failure during evaluation, including a ClassCastException from a non-Boolean result,
        // counts as no match.
        try {
            Object res = evaluate(object);
            // Both null (unknown) and false count as no match.
            return res != null && (Boolean) res;

        } catch (Exception e) {
            // don't throw anything here
        }
        return false;
    }
}
