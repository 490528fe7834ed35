/*
 * Converts values to Byte and supplies the byte arithmetic hooks of AbstractNumberType, plus the
 * Java source text for Byte default initializers.
 */
package com.alvitra.sef.evtrigger.function.types;

/**
 * Represents type <code>Types.BYTE</code> that maps to Java
 * <code>java.lang.Byte</code>.
 */
public class ByteType extends AbstractNumberType<Byte> {

  ByteType() {

    super(Types.BYTE);
  }

  @Override
  public Byte convertValue(Object value, Type<?> valueType) throws ValueConversionException {

    if (value == null)
      return null;

    if (value instanceof Byte) {
      return (Byte) value;
    } else if (value instanceof Number) {
      // Any other Number is narrowed, so an Integer 300 becomes 44 (300 minus 256) rather than
      // raising an error.
      return ((Number) value).byteValue();
    }

    try {
      // The text passes through removeNumberSuffix before parsing; out-of-range text such as "300"
      // or a fraction such as "1.5" makes Byte.valueOf throw, and that failure is wrapped below.
      String s = removeNumberSuffix(value.toString());
      return Byte.valueOf(s);

    } catch (NumberFormatException nfe) {
      // Create ValueConversionException that reflects the actual failure.
      throw valueConversionException(value, valueType, nfe);
    }
  }

  /////////////////////// Arithmetic Operations
  ///////////////////////////////////

  @Override
  public Byte onSum(Number value1, Number value2) throws ValueConversionException {
    // Both operands must already be Byte instances; the int result is cast back to byte and wraps,
    // so 100 + 100 yields -56.
    return (byte) (((Byte) value1).byteValue() + ((Byte) value2).byteValue());
  }

  @Override
  public Byte onMinus(Number value1, Number value2) throws ValueConversionException {
    return (byte) (((Byte) value1).byteValue() - ((Byte) value2).byteValue());
  }

  @Override
  public Byte onMul(Number value1, Number value2) throws ValueConversionException {
    return (byte) (((Byte) value1).byteValue() * ((Byte) value2).byteValue());
  }

  @Override
  public Byte onDivide(Number value1, Number value2) throws ValueConversionException {
    // Integer division truncates toward zero, and a zero divisor throws ArithmeticException.
    return (byte) (((Byte) value1).byteValue() / ((Byte) value2).byteValue());
  }

  @Override
  public Byte onDegree(Number value1, Number value2) throws ValueConversionException {
    // The power is computed in double and then narrowed, so 2 to the 8th gives 256.0, which
    // becomes 0.
    return new Double(Math.pow(value1.doubleValue(), value2.doubleValue())).byteValue();
  }

  @Override
  public Byte onNegative(Number value) throws ValueConversionException {
    // Negating -128 gives 128, which wraps back to -128.
    return (byte) -((Byte) value).byteValue();
  }

  /////////////////////////// Misc ////////////////////////////////////////
  @Override
  public String getJavaClassName() {
    return Byte.class.getName();
  }

  @Override
  public String getDefaultInitializer(String defaultValue) {
    if (defaultValue == null) {
      return null;
    }

    return "new " + getJavaClassName() + "((byte)" + defaultValue + ")";
  }

}
