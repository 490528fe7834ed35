/*
 * Multiplication operator for selector expressions. Non-numeric operand pairs give null. Numeric
 * pairs are multiplied in the widest type present, checked in the order BigDecimal, Float, Double,
 * then long.
 */
package com.alvitra.lib.selector;

import java.math.BigDecimal;

class ArithmeticalSelectorExpression_Multiplication
    extends ArithmeticalSelectorExpression
{
    ArithmeticalSelectorExpression_Multiplication (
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
            return doMultiplication ((Number) leftValue, (Number) rightValue);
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
        return "*";
    }

    private static Number doMultiplication (Number leftValue, Number rightValue)
    {
        if (   leftValue instanceof BigDecimal
            || rightValue instanceof BigDecimal)
        {
            // Both sides arrive padded by convert, and multiply adds their scales, so BigDecimal
            // 1.5 * Integer 2 gives 1.500000000000000 * 2.000000000000000, which is 3 followed by
            // 30 fraction digits.
            return convert (leftValue).multiply (convert (rightValue));
        }
        else if (   leftValue instanceof Float
                 || rightValue instanceof Float)
        {
            return leftValue.floatValue () * rightValue.floatValue ();
        }
        else if (   leftValue instanceof Double
                 || rightValue instanceof Double)
        {
            return leftValue.doubleValue () * rightValue.doubleValue ();
        }
        else
        {
            // Integral operands such as Integer 4 * Short 3 land here and yield Long 12.
            return leftValue.longValue () * rightValue.longValue ();
        }
    }
}
