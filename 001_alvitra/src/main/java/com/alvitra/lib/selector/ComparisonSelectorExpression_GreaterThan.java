/*
 * Strict greater-than for selector values. A null on either side, or a mix of a string and a
 * number, yields false. Strings compare lexicographically and numbers by value.
 */
package com.alvitra.lib.selector;

import java.math.BigDecimal;

class ComparisonSelectorExpression_GreaterThan
    extends ComparisonSelectorExpression
{
    ComparisonSelectorExpression_GreaterThan (
        SelectorExpression leftOperand,
        SelectorExpression rightOperand)
    {
        super (leftOperand, rightOperand);
    }

    @Override
    protected Boolean evaluate (Object leftValue, Object rightValue)
    {
        if (leftValue == null || rightValue == null)
        {
            return false;
        }
        else if (leftValue instanceof String && rightValue instanceof String)
        {
            // String.compareTo compares UTF-16 code units, so it is case-sensitive: "b" > "B" is
            // true.
            return ((String) leftValue).compareTo ((String) rightValue) > 0;
        }
        else if (leftValue instanceof Number && rightValue instanceof Number)
        {
            if (   leftValue instanceof BigDecimal
                || rightValue instanceof BigDecimal)
            {
                BigDecimal convertedLeftValue = convert ((Number) leftValue);
                BigDecimal convertedRightValue = convert ((Number) rightValue);

                // compareTo ignores scale, unlike equals. convert still truncates both sides to 16
                // significant digits.
                return convertedLeftValue.compareTo (convertedRightValue) > 0;
            }
            else
            {
                // Every other numeric pair, including Long with Integer, compares as double:
                // Integer 3 > Double 2.5 is true.
                return ((Number) leftValue).doubleValue () > ((Number) rightValue).doubleValue ();
            }
        }
        else
        {
            // ? - do something appropriate if operand values are not
            // both strings and not both numerics
            return false;
        }
    }

    @Override
    protected String getOperator ()
    {
        return ">";
    }
}
