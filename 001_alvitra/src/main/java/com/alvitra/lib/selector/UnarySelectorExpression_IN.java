/*
 * Tests whether an operand's value belongs to a set, negated for NOT IN. The set is either fixed
 * literals or an external domain or range looked up by name. The constructor chosen fixes the
 * mode, and when inValues is set the literal set is ignored.
 */
package com.alvitra.lib.selector;

import java.util.Set;

class UnarySelectorExpression_IN extends UnarySelectorExpression {

    private boolean isNegate;
    private Set<Object> values;

    private SelectorInValues inValues;
    private String constraintName;
    private boolean isDomain;

    /**
     * Common setup for both modes. The other mode's fields are left null.
     */
    private UnarySelectorExpression_IN(SelectorExpression operand,
                                       boolean isNegate) {
        super(operand);
        this.isNegate = isNegate;
    }

    UnarySelectorExpression_IN(SelectorExpression operand,
                               boolean isNegate,
                               Set<Object> values)
    {
        this(operand, isNegate);
        this.values = values;
    }

    UnarySelectorExpression_IN(SelectorExpression operand,
                               boolean isNegate,
                               SelectorInValues inValues,
                               String constraintName,
                               boolean isDomain)
    {
        this(operand, isNegate);
        this.inValues = inValues;
        this.constraintName = constraintName;
        this.isDomain = isDomain;
    }


    @Override
    protected Object evaluate(Object srcObj) throws
            SelectorEvaluationException {
        Object op = operand.evaluate(srcObj);
        // A null operand yields false even for NOT IN.
        if (op == null) {
            return false;
        }

        boolean contains = false;
        // Only String operands are checked against the literal set, and a null set counts as
        // empty.
        if (inValues != null)
            contains =
                    isDomain
                    ? inValues.matchesDomain(constraintName, op)
                    : inValues.matchesRange(constraintName, op);

        else {
            // inList supports string values only
            if (op instanceof String)
                if (values != null)
                    contains = values.contains(op);
        }

        // Acts as XOR with the negate flag. Contains true gives true for IN and false for NOT IN;
        // contains false gives the reverse.
        return isNegate != contains;
    }

    @Override
    protected String getOperator() {
        return isNegate ? "NOT IN" : "IN";
    }
}
