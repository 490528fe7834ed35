/*
 * Subtraction operator for selector expressions. Only two numbers are subtracted, promoted in the
 * order BigDecimal, Float, Double, long; every other operand pair gives null.
 */
package com.alvitra.lib.selector;

import java.math.BigDecimal;

class ArithmeticalSelectorExpression_Subtraction
    extends ArithmeticalSelectorExpression
{
    ArithmeticalSelectorExpression_Subtraction (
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
            return doSubtraction ((Number) leftValue, (Number) rightValue);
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
        return "-";
    }

    private static Number doSubtraction (Number leftValue, Number rightValue)
    {
        if (   leftValue instanceof BigDecimal
            || rightValue instanceof BigDecimal)
        {
            // The result takes the larger of the two converted scales. BigDecimal 5 becomes
            // 5.000000000000000 and Double 0.25 becomes 0.2500000000000000, so the result is
            // 4.7500000000000000.
            return convert (leftValue).subtract (convert (rightValue));
        }
        else if (   leftValue instanceof Float
                 || rightValue instanceof Float)
        {
            // Float 0.5f - Integer 2 gives Float -1.5f.
            return leftValue.floatValue () - rightValue.floatValue ();
        }
        else if (   leftValue instanceof Double
                 || rightValue instanceof Double)
        {
            return leftValue.doubleValue () - rightValue.doubleValue ();
        }
        else
        {
            // Integer 3 - Long 5 gives Long -2.
            return leftValue.longValue () - rightValue.longValue ();
        }
    }
}
