/*
 * Less-than-or-equal for selector values. Null operands and string-number mixes yield false;
 * otherwise strings compare lexicographically and numbers by value.
 */
package com.alvitra.lib.selector;

import java.math.BigDecimal;

class ComparisonSelectorExpression_LessThanEqual
    extends ComparisonSelectorExpression
{
    ComparisonSelectorExpression_LessThanEqual (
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
            // Lexicographic code-unit order: "apple" <= "banana" is true, and "b" <= "B" is false.
            return ((String) leftValue).compareTo ((String) rightValue) <= 0;
        }
        else if (leftValue instanceof Number && rightValue instanceof Number)
        {
            if (   leftValue instanceof BigDecimal
                || rightValue instanceof BigDecimal)
            {
                BigDecimal convertedLeftValue = convert ((Number) leftValue);
                BigDecimal convertedRightValue = convert ((Number) rightValue);

                // compareTo ignores the scale added by convert, so BigDecimal 2.50 <= Integer 2 is
                // false.
                return convertedLeftValue.compareTo (convertedRightValue) <= 0;
            }
            else
            {
                // Other numeric pairs compare as double: Short 7 <= Long 7 is true.
                return ((Number) leftValue).doubleValue () <= ((Number) rightValue).doubleValue ();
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
        return "<=";
    }
}
