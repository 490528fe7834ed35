/*
 * Integer arithmetic for the aggregate functions. checkValue coerces every operand to Integer, and
 * compare, sum and divide all operate on those coerced values. Sums and averages start from 0.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

class IntegerHelper extends NumberHelper<Integer> {

    @Override
    int compare(Object left, Object right) throws SemanticMapperException {
        return (checkValue(left)).compareTo(checkValue(right));
    }

    @Override
    Object getDefaultValue() {
        return Integer.valueOf("0");
    }

    @Override
    Object sum(Object left, Object right) throws SemanticMapperException {
        // Plain int addition wraps silently if the sum passes Integer.MAX_VALUE.
        return (checkValue(left).intValue() + checkValue(right).intValue());
    }

    @Override
    Object divide(Object left, Object right) throws SemanticMapperException {
        // Integer division truncates, so 7 / 2 gives 3.
        return (checkValue(left).intValue() / checkValue(right).intValue());
    }

    @Override
    Integer checkValue(Object value) throws SemanticMapperException {
        if (value == null) {
            throw new SemanticMapperException(3013, "NULL value is passed instead of number value.");
        }
        // Strings are parsed with Integer.valueOf, so "12" gives 12 while "1.5" throws
        // NumberFormatException.
        if (value instanceof String) {
            return Integer.valueOf((String)value);
        }
        if (value instanceof Integer) {
            return (Integer)value;
        } else if (value instanceof Number) {
            return ((Number)value).intValue();
        }
        // Any other type reaches this cast and throws ClassCastException.
        return (Integer)value;
    }
}
