/*
 * Converts values to Double and supplies the double arithmetic hooks of AbstractNumberType, plus
 * Java source rendering that marks literals with a D suffix.
 */
package com.alvitra.sef.evtrigger.function.types;

/**
 * Represents type <code>Types.DOUBLE</code> that maps to Java
 * <code>java.lang.Double</code>.
 */
public class DoubleType extends AbstractNumberType<Double> {

  DoubleType() {

    super(Types.DOUBLE);
  }

  @Override
  public Double convertValue(Object value, Type<?> valueType) throws ValueConversionException {

    if (value == null)
      return null;

    if (value instanceof Double) {
      return (Double) value;
    } else if (value instanceof Number) {
      // Any other Number is widened with doubleValue, so an Integer 3 becomes 3.0.
      return ((Number) value).doubleValue();
    }

    try {
      String s = removeNumberSuffix(value.toString());
      return Double.valueOf(s);

    } catch (NumberFormatException nfe) {
      // Create ValueConversionException that reflects the actual failure.
      throw valueConversionException(value, valueType, nfe);
    }
  }

  /////////////////////// Arithmetic Operations
  ///////////////////////////////////
  @Override
  public Double onSum(Number value1, Number value2) throws ValueConversionException {
    // Both operands must already be Double instances for these casts, because a different Number
    // type would throw ClassCastException.
    return (Double) value1 + (Double) value2;
  }

  @Override
  public Double onMinus(Number value1, Number value2) throws ValueConversionException {
    return (Double) value1 - (Double) value2;
  }

  @Override
  public Double onMul(Number value1, Number value2) throws ValueConversionException {
    return (Double) value1 * (Double) value2;
  }

  @Override
  public Double onDivide(Number value1, Number value2) throws ValueConversionException {
    // Floating-point division does not throw: 1.0 / 0.0 gives Infinity and 0.0 / 0.0 gives NaN.
    return (Double) value1 / (Double) value2;
  }

  @Override
  public Double onDegree(Number value1, Number value2) throws ValueConversionException {
    return Math.pow(value1.doubleValue(), value2.doubleValue());
  }

  @Override
  public Double onNegative(Number value) throws ValueConversionException {
    return -(Double) value;
  }

  /////////////////////////// Misc ////////////////////////////////////////
  @Override
  public String getJavaClassName() {
    return Double.class.getName();
  }

  @Override
  public String getDefaultInitializer(String defaultValue) {
    if (defaultValue == null) {
      return null;
    }

    // The default text goes through onEscapeValue, so "1.5" yields new
    // java.lang.Double((double)1.5D), and "2d" keeps its own suffix.
    return "new " + getJavaClassName() + "((double)" + onEscapeValue(defaultValue) + ")";
  }

  @Override
  protected String onEscapeValue(Object value) {

    // Strings already ending in d or D are returned as is, so no second suffix is added; every
    // other value gets D appended, turning 7 into 7D.
    if ((value instanceof String && ((String) value).endsWith("d"))
        || (value instanceof String && ((String) value).endsWith("D"))) {
      return (String) value;
    }

    return value.toString() + "D";
  }

}
