/*
 * Negates a numeric operand and yields null for any null or non-numeric value. Its toString prints
 * the sign directly before the operand, with no space.
 */
package com.alvitra.lib.selector;

import java.math.BigDecimal;
import java.math.BigInteger;

class UnarySelectorExpression_Minus extends UnarySelectorExpression {

    UnarySelectorExpression_Minus(SelectorExpression operand) {
        super(operand);
    }

    @Override
    protected Object evaluate(Object srcObj) throws
            SelectorEvaluationException {
        Object op = operand.evaluate(srcObj);

        return op instanceof Number ? negate((Number)op) : null;
    }

    @Override
    protected String getOperator() {
        return "-";
    }

    @Override
    public String toString() {
        return getOperator() + operand;
    }

    // Private methods

    private static Number negate(Number number) {
        // Small integer types are widened to long so that negating Integer.MIN_VALUE cannot
        // overflow. For example, -2147483648 becomes Long 2147483648.
        if (number instanceof Byte || number instanceof Short || number instanceof Integer)
            return -number.longValue();
        if (number instanceof Long) {
            // Unusual processing to avoid exception
            // in case of Long.MIN_VALUE
            long longValue = number.longValue();
            // In long arithmetic -Long.MIN_VALUE overflows back to itself, so this value is
            // promoted to BigInteger.
            if (longValue == Long.MIN_VALUE)
                return BigInteger.valueOf(longValue).negate();
            return -longValue;
        }
        if (number instanceof BigDecimal)
            return ((BigDecimal)number).negate();
        // Float, Double, BigInteger and any other Number kind are negated as double and returned
        // as a Double.
        return -number.doubleValue();
    }
}
