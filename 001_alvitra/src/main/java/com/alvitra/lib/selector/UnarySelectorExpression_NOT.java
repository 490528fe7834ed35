/*
 * Logical negation with null propagation. Null stays null, and a non-Boolean operand throws
 * ClassCastException, which matches() turns into false.
 */
package com.alvitra.lib.selector;

class UnarySelectorExpression_NOT extends UnarySelectorExpression {

    protected UnarySelectorExpression_NOT(SelectorExpression operand) {
        super(operand);
    }

    @Override
    protected Object evaluate(Object srcObj) throws
            SelectorEvaluationException {
        Boolean op = (Boolean) operand.evaluate(srcObj);

        return op != null ? !op : null;
    }

    @Override
    protected String getOperator() {
        return "NOT";
    }
}
