/*
 * Provides NumberHelper arithmetic and comparison for Float values. Every operation first passes
 * its operands through checkValue. checkValue rejects null with code 3013, parses Strings with
 * Float.valueOf, converts other Number types with floatValue and casts anything else. So
 * compare("2.5", 3) compares 2.5f with 3.0f and returns a negative result.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

class FloatHelper extends NumberHelper<Float> {

    @Override
    int compare(Object first, Object second) throws SemanticMapperException {
        return this.checkValue(first).compareTo(this.checkValue(second));
    }

    @Override
    Object getDefaultValue() {
        // Zero is the neutral starting value, e.g. for a running sum built with sum.
        return Float.valueOf("0");
    }

    @Override
    Object sum(Object first, Object second) throws SemanticMapperException {
        return this.checkValue(first) + this.checkValue(second);
    }
    
    @Override
    Object divide(Object first, Object second) throws SemanticMapperException {
        // Float division follows IEEE rules: dividing by zero gives Infinity or NaN instead of
        // throwing.
        return this.checkValue(first) / this.checkValue(second);    
    }

    @Override
    Float checkValue(Object value) throws SemanticMapperException {
        if (value == null)
            throw new SemanticMapperException(3013,
                                              "NULL value is passed instead of number value.");
        if (value instanceof String) {
            return Float.valueOf((String)value);
        } else if (!(value instanceof Float) && value instanceof Number) {
            return ((Number)value).floatValue();
        } else {
            return (Float)value;
        }
    }
}
