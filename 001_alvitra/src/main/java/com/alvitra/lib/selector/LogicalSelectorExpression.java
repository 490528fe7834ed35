/*
 * Base for the binary AND and OR operators, with one factory per operator that builds the matching
 * subclass from two operand subtrees.
 */
package com.alvitra.lib.selector;

public abstract class LogicalSelectorExpression
    extends BinarySelectorExpression
{
    public static SelectorExpression
        createExpression_AND (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new LogicalSelectorExpression_AND (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_OR (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new LogicalSelectorExpression_OR (leftOperand, rightOperand);
    }

    /**
     * Package-private, so only classes in this package can extend it.
     */
    LogicalSelectorExpression (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        super (leftOperand, rightOperand);
    }
}
