package com.alvitra.lib.selector;

import java.math.BigDecimal;

/**
 * Remainder is defined only for integral operands; any Float, Double or BigDecimal operand yields
 * null.
 */
class ArithmeticalSelectorExpression_Modulo
    extends ArithmeticalSelectorExpression
{
    ArithmeticalSelectorExpression_Modulo (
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
            return doModulo ((Number) leftValue, (Number) rightValue);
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
        return "%";
    }

    private static Number doModulo (Number leftValue, Number rightValue)
    {
        if (   leftValue instanceof Float   || leftValue instanceof Double
            || rightValue instanceof Float  || rightValue instanceof Double
            || leftValue instanceof BigDecimal || rightValue instanceof BigDecimal)
        {
            // ? - do something appropriate if one or both operands are
            //                                 floating point numbers or big decimals
            return null;
        }
        else
        {
            if (rightValue.longValue () != 0)
            {
                // Java remainder takes the sign of the left operand: -7 % 3 gives -1, 7 % -3 gives
                // 1.
                return leftValue.longValue () % rightValue.longValue ();
            }
            else
            {
                // ? - do something appropriate in case of integer division by zero
                return null;
            }
        }
    }
}
