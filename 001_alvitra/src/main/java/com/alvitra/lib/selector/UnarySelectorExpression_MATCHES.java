/*
 * Matches the operand against the literal as a Java regular expression over the whole string, with
 * DOTALL. An invalid regex throws PatternSyntaxException at construction.
 */
package com.alvitra.lib.selector;

import java.util.regex.Pattern;

class UnarySelectorExpression_MATCHES extends UnarySelectorExpressionRegexp {

    UnarySelectorExpression_MATCHES(SelectorExpression operand,
                                    String literal) {
        super(operand);
        this.pattern = Pattern.compile(literal, Pattern.DOTALL);
    }

    @Override
    public String getOperator() {
        return "MATCHES";
    }
}
