/*
 * Equality test for selector values. Identical or both-null operands are equal, and exactly one
 * null is unequal. Numbers are compared after promotion to a common type, and anything else falls
 * back to equals.
 */
package com.alvitra.lib.selector;

import java.math.BigDecimal;

class ComparisonSelectorExpression_Equal
    extends ComparisonSelectorExpression
{
    ComparisonSelectorExpression_Equal (
        SelectorExpression leftOperand,
        SelectorExpression rightOperand)
    {
        super (leftOperand, rightOperand);
    }

    @Override
    protected Boolean evaluate (Object leftValue, Object rightValue)
    {
        if (leftValue == rightValue)
        {
            // includes (leftValue == null && rightValue == null)
            return true;
        }
        else if (leftValue == null || rightValue == null)
        {
            return false;
        }
        else if (leftValue instanceof Number && rightValue instanceof Number)
        {
            if (   leftValue instanceof BigDecimal
                || rightValue instanceof BigDecimal)
            {
                BigDecimal convertedLeftValue = convert ((Number) leftValue);
                BigDecimal convertedRightValue = convert ((Number) rightValue);

                // equals is scale-sensitive, so both sides go through convert first: BigDecimal
                // 2.0 and Long 2 both become 2.000000000000000 and compare equal.
                return convertedLeftValue.equals (convertedRightValue);
            }
            else if (   leftValue instanceof Float
                     || rightValue instanceof Float)
            {
                // Float is tested before Double, so Float 0.1f equals Double 0.1, because both are
                // compared as float.
                return ((Number) leftValue).floatValue () == ((Number) rightValue).floatValue ();
            }
            else if (   leftValue instanceof Double
                     || rightValue instanceof Double)
            {
                return ((Number) leftValue).doubleValue () == ((Number) rightValue).doubleValue ();
            }
            else
            {
                // Integer 5 and Long 5 are equal here, although Integer.equals(Long) would return
                // false.
                return ((Number) leftValue).longValue () == ((Number) rightValue).longValue ();
            }
        }
        else
        {
            // equals() also covers operands of different types
            return leftValue.equals (rightValue);
        }
    }

    @Override
    protected String getOperator ()
    {
        return "=";
    }
}
