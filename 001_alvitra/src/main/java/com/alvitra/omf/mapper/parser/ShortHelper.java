package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

/**
 * <code>ShortHelper</code> is a helper for Short datatyped objects.
 *
 */
class ShortHelper extends NumberHelper<Short> {

  @Override
  int compare(Object o1, Object o2) throws SemanticMapperException {
    // Both operands are converted first, so Strings and other Numbers compare as shorts, e.g. "7"
    // against 300L compares 7 with 300.
    Short s1 = checkValue(o1);
    Short s2 = checkValue(o2);
    return s1.compareTo(s2);
  }

  @Override
  Object getDefaultValue() {
    return (short)0;
  }

  @Override
  Object sum(final Object o1, final Object o2) throws SemanticMapperException {
    Short v1 = checkValue(o1);
    Short v2 = checkValue(o2);
    // Addition is done in int arithmetic and the result is an Integer, so 30000 + 30000 gives
    // 60000 instead of wrapping.
    return v1 + v2;
  }

  @Override
  Object divide(final Object o1, final Object o2) throws SemanticMapperException {
    Short v1 = checkValue(o1);
    Short v2 = checkValue(o2);
    // Integer division truncates toward zero, e.g. 7 / 2 gives 3, and a zero divisor throws
    // ArithmeticException.
    return v1 / v2;
  }

  /**
   * Check the input value type and returns it as defined by the helper class.
   *
   * @param value the input value to be checked
   * @return the value casted to the type defined by the helper class
   * @throws SemanticMapperException if incompatible type
   */
  @Override
  Short checkValue (final Object value) throws SemanticMapperException {
    if (value == null) {
      throw new SemanticMapperException(3013, "NULL value is passed instead of number value.");
    } else if (value instanceof String) {
      // A non-numeric or out-of-range string throws NumberFormatException.
      return Short.valueOf((String)value);
    } else if (value instanceof Short) {
      return (Short) value;
    } else if (value instanceof Number) {
      // Narrowing drops high bits, e.g. 70000 becomes 4464, and fractional digits are truncated.
      return ((Number)value).shortValue();
    }
    // Any other type fails with ClassCastException.
    return (Short) value;
  }
}
