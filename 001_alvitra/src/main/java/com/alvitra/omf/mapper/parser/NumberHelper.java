/*
 * Picks a numeric helper for an expression's type and defines the operations those helpers share:
 * comparison, sum, division, a default value, and conversion of raw operands to the helper's type.
 * getComparator is the entry point. Callers then pass untyped values, which each helper converts
 * through checkValue before operating, as LongHelper does.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

import java.math.BigDecimal;
import java.math.BigInteger;

abstract class NumberHelper<T> {

    static NumberHelper<?> getComparator(SemanticMapperContext ctx, Class<?> expressionType)
            throws SemanticMapperException {
        // A primitive type and its boxed form map to the same helper, so int.class and
        // Integer.class both get an IntegerHelper. The big-number types are matched only by their
        // classes.
        if (expressionType.equals(byte.class) || expressionType.equals(Byte.class)) {
            return new ByteHelper();
        } else if (expressionType.equals(short.class) || expressionType.equals(Short.class)) {
            return new ShortHelper();
        } else if (expressionType.equals(int.class) || expressionType.equals(Integer.class)) {
            return new IntegerHelper();
        } else if (expressionType.equals(long.class) || expressionType.equals(Long.class)) {
            return new LongHelper();
        } else if (expressionType.equals(float.class) || expressionType.equals(Float.class)) {
            return new FloatHelper();
        } else if (expressionType.equals(double.class) || expressionType.equals(Double.class)) {
            return new DoubleHelper();
        } else if (expressionType.equals(BigDecimal.class)) {
            return new BigDecimalHelper();
        } else if (expressionType.equals(BigInteger.class)) {
            return new BigIntegerHelper();
        } else {
            // Any other type, such as String, goes to ctx.raiseError, and the method returns null
            // only if that call returns.
            ctx.raiseError("Unsupported type for comparison.");
        }
        return null;
    }

    abstract int compare(Object v1, Object v2) throws SemanticMapperException;

    abstract T checkValue(Object value) throws SemanticMapperException;

    abstract Object getDefaultValue() throws SemanticMapperException;

    abstract Object sum(Object v1, Object v2) throws SemanticMapperException;

    abstract Object divide(Object v1, Object v2) throws SemanticMapperException;

}
