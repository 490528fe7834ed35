/*
 * Tests whether a variable is present. Only a variable operand is evaluated, after it is flagged
 * for existence checking; any other operand yields false.
 */
package com.alvitra.lib.selector;

class UnarySelectorExpression_EXISTS extends UnarySelectorExpression {

    UnarySelectorExpression_EXISTS(SelectorExpression operand) {
        super(operand);
    }

    @Override
    protected Object evaluate(Object srcObj)
        throws SelectorEvaluationException
    {
        if (operand instanceof VariableSelectorExpression) {
            ((VariableSelectorExpression)operand).setForExists();
            return operand.evaluate(srcObj);
        }
        else
            return false;
    }

    @Override
    public String getOperator() {
        return "EXISTS";
    }
}
