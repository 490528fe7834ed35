/*
 * Evaluates a three-valued logical OR. A null left operand yields null, true short-circuits to
 * true, and false returns the right operand's result as is, which may itself be null.
 */
package com.alvitra.lib.selector;

class LogicalSelectorExpression_OR extends LogicalSelectorExpression {

    LogicalSelectorExpression_OR(SelectorExpression leftExpr,
                                 SelectorExpression rightExpr) {
        super(leftExpr, rightExpr);
    }

    @Override
    protected Object evaluate(Object srcObj) throws
            SelectorEvaluationException {
        Boolean res1 = (Boolean) leftOperand.evaluate(srcObj);
        if (res1 == null)
            return null;

        return !res1 ? rightOperand.evaluate(srcObj) : true;
    }

    @Override
    protected String getOperator() {
        return "OR";
    }
}
