/*
 * Base for the arithmetic operators of selector expressions, with one static factory per operator
 * that returns the matching concrete subclass. Evaluation runs in two stages. The one-argument
 * evaluate resolves both operand subtrees against the same input object and returns null as soon
 * as either value is null. Only then does it hand the two plain values to the subclass's
 * two-argument evaluate, which does the type dispatch and the actual arithmetic.
 */
package com.alvitra.lib.selector;

public abstract class ArithmeticalSelectorExpression
    extends BinarySelectorExpression
{
    /**
     * Each factory returns a package-private subclass for one operator, and callers see only the
     * SelectorExpression type.
     */
    public static SelectorExpression
        createExpression_Addition (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ArithmeticalSelectorExpression_Addition (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_Subtraction (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ArithmeticalSelectorExpression_Subtraction (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_Multiplication (
            SelectorExpression leftOperand,
            SelectorExpression rightOperand)
    {
        return new ArithmeticalSelectorExpression_Multiplication (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_Division (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ArithmeticalSelectorExpression_Division (leftOperand, rightOperand);
    }

    public static SelectorExpression
        createExpression_Modulo (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        return new ArithmeticalSelectorExpression_Modulo (leftOperand, rightOperand);
    }

    ArithmeticalSelectorExpression (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        super (leftOperand, rightOperand);
    }

    @Override
    protected Object evaluate (Object object)
        throws SelectorEvaluationException
    {
        // The right operand is evaluated only after the left one proves non-null, so a null left
        // value skips the right subtree entirely, including any exception it would raise.
        Object leftValue = leftOperand.evaluate (object);
        if (leftValue != null)
        {
            Object rightValue = rightOperand.evaluate (object);
            if (rightValue != null)
            {
                return evaluate (leftValue, rightValue);
            }
            else
            {
                // ? - do something appropriate if leftValue != null && rightValue == null
                return null;
            }
        }
        else
        {
            // ? - do something appropriate if leftValue == null
            return null;
        }
    }

    protected abstract Object evaluate (Object leftValue, Object rightValue);
}
