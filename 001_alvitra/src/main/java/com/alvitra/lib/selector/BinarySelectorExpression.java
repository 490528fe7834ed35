/*
 * Shared base for two-operand selector expressions. It holds the left and right operand subtrees
 * and renders them in infix form through each subclass's getOperator. It also supplies convert,
 * the common path that the BigDecimal branches in the arithmetic and comparison subclasses use to
 * bring both sides to one normalized form. That form is truncated toward zero to 16 significant
 * digits, then padded with trailing zeros to exactly 16 digits.
 */
package com.alvitra.lib.selector;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public abstract class BinarySelectorExpression
    extends SelectorExpression
{
    /**
     * Assigned by the constructor; subclasses read them during evaluation.
     */
    protected SelectorExpression leftOperand;
    protected SelectorExpression rightOperand;

    public BinarySelectorExpression (SelectorExpression leftOperand, SelectorExpression rightOperand)
    {
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
    }

    protected abstract String getOperator ();

    protected static BigDecimal convert (Number value)
    {
        if (value instanceof BigDecimal)
        {
            return addNulls (((BigDecimal) value).round (ROUND));
        }
        else if (value instanceof Double)
        {
            return addNulls (BigDecimal.valueOf (((Double) value).doubleValue ()).round (ROUND));
        }
        else if (value instanceof Float)
        {
            // The float is widened to double before BigDecimal.valueOf, so 0.1f becomes
            // 0.10000000149011612, which is truncated to 0.1000000014901161.
            return addNulls (BigDecimal.valueOf (((Float) value).floatValue ()).round (ROUND));
        }
        else if (   value instanceof Long
                 || value instanceof Integer
                 || value instanceof Short
                 || value instanceof Byte)
        {
            return addNulls (new BigDecimal (value.longValue ()).round (ROUND));
        }
        else
        {
            // Any other Number subclass, such as BigInteger, yields null.
            return null;
        }
    }

    // values are truncated to DECIMAL64 precision
    private static final MathContext ROUND
        = new MathContext (MathContext.DECIMAL64.getPrecision (), RoundingMode.DOWN);

    // pads the value with trailing fraction zeros up to the full precision
    private static BigDecimal addNulls (BigDecimal result)
    {
        if (result.precision () >= ROUND.getPrecision ())
        {
            return result;
        }
        else
        {
            String plain = result.toPlainString ();
            if (plain.indexOf ('.') < 0)
            {
                plain = plain + ".";
            }
            // Integer 5 becomes "5." plus 15 zeros, giving 5.000000000000000. BigDecimal 2.5 and
            // 2.50 both become 2.500000000000000, so BigDecimal.equals, which also compares scale,
            // sees them as equal.
            return new BigDecimal (plain + NULLS[ROUND.getPrecision () - result.precision ()]);
        }
    }

    private static final String[] NULLS =
    {
        "",
        "0",
        "00",
        "000",
        "0000",
        "00000",
        "000000",
        "0000000",
        "00000000",
        "000000000",
        "0000000000",
        "00000000000",
        "000000000000",
        "0000000000000",
        "00000000000000",
        "000000000000000",
        "0000000000000000"
    };

    @Override
    public String toString ()
    {
        return leftOperand + " " + getOperator () + " " + rightOperand;
    }
}
