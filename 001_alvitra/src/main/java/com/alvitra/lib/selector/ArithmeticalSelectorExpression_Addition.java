/*
 * Addition operator for selector expressions, applied to values the base class has already checked
 * for null. Two numbers are added after promotion to a common type, two strings are concatenated,
 * and any other pair, such as a string and a number, gives null.
 */
package com.alvitra.lib.selector;

import java.math.BigDecimal;

class ArithmeticalSelectorExpression_Addition
    extends ArithmeticalSelectorExpression
{
    ArithmeticalSelectorExpression_Addition (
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
            return doAddition ((Number) leftValue, (Number) rightValue);
        }
        else if (leftValue instanceof String && rightValue instanceof String)
        {
            // both operands are strings
            return (String) leftValue + rightValue;
        }
        else
        {
            // ? - do something appropriate if operand values are not compatible
            return null;
        }
    }

    @Override
    protected String getOperator ()
    {
        return "+";
    }

    /**
     * Promotion tests run in the order BigDecimal, Float, Double, long. So Float 1.5f + Double 1.5
     * gives Float 3.0f, Integer 2 + Double 1.5 gives Double 3.5, and Integer 2 + Long 3 gives Long
     * 5.
     */
    private static Number doAddition (Number leftValue, Number rightValue)
    {
        if (   leftValue instanceof BigDecimal
            || rightValue instanceof BigDecimal)
        {
            // convert pads both sides to 16 digits, so BigDecimal 1.5 + Integer 2 gives
            // 3.500000000000000.
            return convert (leftValue).add (convert (rightValue));
        }
        else if (   leftValue instanceof Float
                 || rightValue instanceof Float)
        {
            return leftValue.floatValue () + rightValue.floatValue ();
        }
        else if (   leftValue instanceof Double
                 || rightValue instanceof Double)
        {
            return leftValue.doubleValue () + rightValue.doubleValue ();
        }
        else
        {
            return leftValue.longValue () + rightValue.longValue ();
        }
    }
}
