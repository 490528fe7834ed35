/*
 * Shared evaluation for pattern-based operators. Subclasses must compile pattern in their
 * constructors, and the operand's value is tested against the whole pattern.
 */
package com.alvitra.lib.selector;

import java.util.regex.Pattern;

abstract class UnarySelectorExpressionRegexp extends UnarySelectorExpression {

    protected Pattern pattern;

    UnarySelectorExpressionRegexp(SelectorExpression operand) {
        super(operand);
    }

    @Override
    protected Object evaluate(Object srcObj) throws
            SelectorEvaluationException {
        // A null or non-string operand yields false rather than null. matches() requires the
        // entire string to match, not just a substring.
        Object op = operand.evaluate(srcObj);

        // return assert of match only if the operand is a string
        return
                op instanceof String &&
                pattern.matcher((String)op).matches();
    }
}
