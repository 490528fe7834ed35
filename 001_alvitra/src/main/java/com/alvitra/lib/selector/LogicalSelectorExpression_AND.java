/*
 * Evaluates a three-valued logical AND. A null left operand yields null, false short-circuits to
 * false without evaluating the right side, and true passes the right operand's result through
 * unchanged.
 */
package com.alvitra.lib.selector;

class LogicalSelectorExpression_AND extends LogicalSelectorExpression {

    LogicalSelectorExpression_AND(SelectorExpression leftExpr,
                                  SelectorExpression rightExpr) {
        super(leftExpr, rightExpr);
    }

    @Override
    protected Object evaluate(Object srcObj) throws
            SelectorEvaluationException {
        Boolean res1 = (Boolean) leftOperand.evaluate(srcObj);
        if (res1 == null)
            return null;

        return res1 ? rightOperand.evaluate(srcObj) : false;
    }

    @Override
    protected String getOperator() {
        return "AND";
    }
}
