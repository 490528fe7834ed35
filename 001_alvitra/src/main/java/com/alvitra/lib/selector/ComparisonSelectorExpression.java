/*
 * Base for comparison operators, with factories that build the composite forms from a few
 * primitives. Not-equal and is-not-null wrap an equality test in a NOT. Between and not-between
 * combine two bound comparisons with AND or OR. Is-null compares against the shared NULL constant.
 * Unlike the arithmetic base, evaluation always resolves both operands and passes the raw values,
 * nulls included, to the subclass, whose Boolean it returns.
 */
package com.alvitra.lib.selector;

public abstract class ComparisonSelectorExpression
    extends BinarySelectorExpression
{
    public static SelectorExpression
        createExpression_Equal (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ComparisonSelectorExpression_Equal (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_NotEqual (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        // Built as NOT over equality rather than as its own class, so it follows Equal's rules for
        // null and mixed numeric types.
        return UnarySelectorExpression.createExpression_NOT (new ComparisonSelectorExpression_Equal (leftOperand, rightOperand));
    }

    public static SelectorExpression
        createExpression_GreaterThan (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ComparisonSelectorExpression_GreaterThan (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_GreaterThanEqual (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ComparisonSelectorExpression_GreaterThanEqual (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_LessThan (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ComparisonSelectorExpression_LessThan (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_LessThanEqual (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ComparisonSelectorExpression_LessThanEqual (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_Between (SelectorExpression value, SelectorExpression minBoundary, SelectorExpression maxBoundary)
    {
        // The same value expression object feeds both comparisons, and both bounds are inclusive:
        // for Between(5, 1, 5), both 5 >= 1 and 5 <= 5 hold.
        return LogicalSelectorExpression.createExpression_AND (
            createExpression_GreaterThanEqual (value, minBoundary),
            createExpression_LessThanEqual (value, maxBoundary));
    }

    public static SelectorExpression
        createExpression_NotBetween (SelectorExpression value, SelectorExpression minBoundary, SelectorExpression maxBoundary)
    {
        // Both bounds are exclusive here: 0 and 6 fall outside 1..5, while 1 and 5 do not. A null
        // value makes each of the two comparisons false.
        return LogicalSelectorExpression.createExpression_OR (
            createExpression_LessThan (value, minBoundary),
            createExpression_GreaterThan (value, maxBoundary));
    }

    public static SelectorExpression
        createExpression_IsNull (SelectorExpression leftOperand)
    {
        // Relies on Equal's identity test: a null operand value matches the NULL constant's null,
        // and any non-null value does not.
        return new ComparisonSelectorExpression_Equal (leftOperand, ConstantSelectorExpression.NULL);
    }

    public static SelectorExpression
        createExpression_IsNotNull (SelectorExpression leftOperand)
    {
        return UnarySelectorExpression.createExpression_NOT (new ComparisonSelectorExpression_Equal (leftOperand, ConstantSelectorExpression.NULL));
    }

    ComparisonSelectorExpression (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        super (leftOperand, rightOperand);
    }

    @Override
    protected Object evaluate (Object object)
        throws SelectorEvaluationException
    {
        // The left operand is evaluated before the right, and both are always evaluated, even when
        // the left value is null.
        return evaluate (leftOperand.evaluate (object), rightOperand.evaluate (object));
    }

    protected abstract Boolean evaluate (Object leftValue, Object rightValue);
}
