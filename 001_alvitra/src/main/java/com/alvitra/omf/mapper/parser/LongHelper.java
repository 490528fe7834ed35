/*
 * Gives the mapper's numeric expressions long comparison and arithmetic, after checkValue has
 * turned every operand into a Long.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

class LongHelper extends NumberHelper<Long> {

    @Override
    int compare(Object v1, Object v2) throws SemanticMapperException{
        return checkValue(v1).compareTo(checkValue(v2));
    }

    @Override
    Object getDefaultValue() {
        return Long.valueOf("0");
    }

    @Override
    Object sum(Object v1, Object v2) throws SemanticMapperException{
        // Addition uses Java long arithmetic, so a sum past Long.MAX_VALUE wraps to a negative
        // value.
        return checkValue(v1) + checkValue(v2);
    }

    @Override
    Object divide(Object v1, Object v2) throws SemanticMapperException{
        // Integer division truncates toward zero, so 7 and 2 give 3, and a zero divisor throws
        // ArithmeticException.
        return checkValue(v1) / checkValue(v2);
    }

    @Override
    Long checkValue(Object value) throws SemanticMapperException {
        if (value == null)
            throw new SemanticMapperException(3013,
                "NULL value is passed instead of number value.");
        if (value instanceof String) {
            value = Long.valueOf((String) value);
        } else if (value instanceof Long) {
            return (Long)value;
        } else if (value instanceof Number) {
            // Other numbers are narrowed by longValue, so 2.9 becomes 2. A value that is neither a
            // number nor a string fails at the final cast.
            value = ((Number)value).longValue();
        }
        return (Long)value;
    }
}
