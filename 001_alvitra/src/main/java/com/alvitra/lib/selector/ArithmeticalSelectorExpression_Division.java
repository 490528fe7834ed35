package com.alvitra.lib.selector;

import java.math.BigDecimal;

/**
 * Numeric division only; non-numeric operands and a zero divisor both yield null rather than
 * throwing.
 */
class ArithmeticalSelectorExpression_Division
    extends ArithmeticalSelectorExpression
{
    ArithmeticalSelectorExpression_Division (
        SelectorExpression leftOperand,
        SelectorExpression rightOperand)
    {
        super (leftOperand, rightOperand);
    }

    @Override
    protected Object evaluate (Object leftValue, Object rightValue)
    {
        if (leftValue instanceof Number && rightValue instanceof Number)
        {
            // both operands are numeric (of any type)
            return doDivision ((Number) leftValue, (Number) rightValue);
        }
        else
        {
            // ? - do something appropriate if operand values are not numeric
            return null;
        }
    }

    @Override
    protected String getOperator ()
    {
        return "/";
    }

    private static Number doDivision (Number leftValue, Number rightValue)
    {
        if (   leftValue instanceof BigDecimal
            || rightValue instanceof BigDecimal)
        {
            BigDecimal convertedRightValue = convert (rightValue);
            // Zero is detected through doubleValue, so a BigDecimal divisor of 0.000 is treated as
            // zero too.
            if (convertedRightValue.doubleValue () != 0)
            {
                // BigDecimal.divide without a MathContext throws ArithmeticException when the
                // quotient has no exact decimal form, e.g. 1 / 3.
                return convert (leftValue).divide (convertedRightValue);
            }
            else
            {
                // ? - do something appropriate in case of division by zero
                return null;
            }
        }
        else if (   leftValue instanceof Float
                 || rightValue instanceof Float)
        {
            if (rightValue.floatValue () != 0)
            {
                return leftValue.floatValue () / rightValue.floatValue ();
            }
            else
            {
                // ? - do something appropriate in case of division by zero
                return null;
            }
        }
        else if (   leftValue instanceof Double
                 || rightValue instanceof Double)
        {
            if (rightValue.doubleValue () != 0)
            {
                return leftValue.doubleValue () / rightValue.doubleValue ();
            }
            else
            {
                // ? - do something appropriate in case of division by zero
                return null;
            }
        }
        else
        {
            if (rightValue.longValue () != 0)
            {
                // Integer-only operands use long division, which truncates toward zero: 7 / 2
                // gives 3, -7 / 2 gives -3.
                return leftValue.longValue () / rightValue.longValue ();
            }
            else
            {
                // ? - do something appropriate in case of division by zero
                return null;
            }
        }
    }
}
