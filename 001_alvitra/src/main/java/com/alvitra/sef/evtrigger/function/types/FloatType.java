/*
 * Implements the FLOAT type: it turns values into Float and does arithmetic on Float operands. A
 * Float value is returned as is, any other Number is narrowed with floatValue, and any other value
 * is parsed from its text. getDefaultInitializer and onEscapeValue build Java source text for a
 * default value, with an F suffix.
 */
package com.alvitra.sef.evtrigger.function.types;

public class FloatType extends AbstractNumberType<Float> {

	FloatType() {
		super(Types.FLOAT);
	}

	@Override
	public Float convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {

		// Null stays null, so absent values pass through without error.
		if (value == null) {
			return null;
		}

		if (value instanceof Float) {
			return (Float) value;
		}

		// For example, Double 2.5 gives 2.5f and Integer 3 gives 3.0f.
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}

		try {
			// A NumberFormatException from parsing is wrapped into a ValueConversionException that
			// carries the value and its declared type.
			return Float.valueOf(removeNumberSuffix(value.toString()));
		} catch (NumberFormatException exception) {
			throw valueConversionException(value, valueType, exception);
		}
	}

	public Float onSum(Number value1, Number value2)
			throws ValueConversionException {
		// Both operands must already be Float instances for the casts to succeed.
		return (Float) value1 + (Float) value2;
	}

	public Float onMinus(Number value1, Number value2)
			throws ValueConversionException {
		return (Float) value1 - (Float) value2;
	}

	public Float onMul(Number value1, Number value2)
			throws ValueConversionException {
		return (Float) value1 * (Float) value2;
	}

	public Float onDivide(Number value1, Number value2)
			throws ValueConversionException {
		// Float division by zero does not throw; it yields an infinity or NaN.
		return (Float) value1 / (Float) value2;
	}

	/**
	 * Computed in double and then narrowed, so a result beyond the float range becomes infinity.
	 */
	public Float onDegree(Number value1, Number value2)
			throws ValueConversionException {
		// token1 ** token2 <==> System.Math.Pow(token1, token2)
		return new Double(Math.pow(value1.doubleValue(), value2.doubleValue()))
				.floatValue();
	}

	public Float onNegative(Number value) throws ValueConversionException {
		return -(Float) value;
	}

	@Override
	public String getJavaClassName() {
		return Float.class.getName();
	}

	@Override
	public String getDefaultInitializer(String defaultValue) {
		if (defaultValue == null) {
			return null;
		}

		// For example, "3" gives "new java.lang.Float((float)3F)", while "2.5f" keeps its own
		// suffix.
		return "new " + getJavaClassName() + "((float)"
				+ onEscapeValue(defaultValue) + ")";
	}

	@Override
	protected String onEscapeValue(Object value) {
		// An existing f or F suffix is kept so the text never gets a doubled suffix.
		if (value instanceof String && (((String) value).endsWith("f") || ((String) value)
				.endsWith("F"))) {
			return (String) value;
		}

		return value.toString() + "F";
	}

}
