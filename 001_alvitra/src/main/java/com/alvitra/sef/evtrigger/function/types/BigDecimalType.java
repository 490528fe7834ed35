package com.alvitra.sef.evtrigger.function.types;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * The BigDecimal type.
 * 
 *
 */
public class BigDecimalType extends AbstractNumberType<BigDecimal> {

	private int scale = 0;
	private MathContext mathContext = null;

	BigDecimalType() {

		// The default constructor builds with precision 128 and then clears the context, so values
		// keep their own precision and scale.
		this(128, 0);
		this.mathContext = null; // disable precision and scale
	}

	BigDecimalType(int precision) {
		this(precision, 0);
	}

	BigDecimalType(int precision, int scale) {

		super(Types.BIGDECIMAL);
		// With a context set, every converted value is rounded to this precision and then set to
		// this scale, for example a precision of 10 and a scale of 2 gives 3.14159 -> 3.14.
		this.mathContext = new MathContext(precision);
		this.scale = scale;
	}

	/**
	 * Converts the given value to a BigDecimal. If source value type is a numeric type the double value is converted to a new BigDecimal. Otherwise it
	 * will be converted to a BigDecimal by using the toString representation of the given value type.
	 * @param value The value to converts.
	 * @param valueType The type that represents the value.
	 */
	@Override
	public BigDecimal convertValue(Object value, Type<?> valueType) throws ValueConversionException {

		if (value == null) {
			return null;
		}

		if (value instanceof BigDecimal) {

			return applyPrecisionAndScale((BigDecimal) value);

		} else if (value instanceof Number) {

			// Going through double keeps binary error: 0.1f becomes 0.100000001490116119384765625
			// unless precision and scale round it.
			return applyPrecisionAndScale(new BigDecimal(((Number) value).doubleValue()));
		}

		try {

			// Non-numeric values are parsed from their text after one trailing suffix is removed,
			// for example "12.5d" becomes 12.5.
			return applyPrecisionAndScale(new BigDecimal(removeNumberSuffix(value.toString())));

		} catch (NumberFormatException numberException) {

			throw valueConversionException(value, valueType, numberException);
		}
	}

	/**
	 * Rounds the value to the configured precision and sets the scale (HALF_UP), if a math context is set.
	 */
	private BigDecimal applyPrecisionAndScale(BigDecimal bd) {

		if (bd == null || mathContext == null) {
			return bd;
		}

		bd = bd.round(mathContext);
		// Rounding to precision happens first and the scale is set afterwards; because HALF_UP is
		// used, setScale never throws for lost digits.
		bd = bd.setScale(scale, RoundingMode.HALF_UP);
		return bd;
	}

	@Override
	public BigDecimal onSum(Number val1, Number val2) throws ValueConversionException {

		return ((BigDecimal) val1).add((BigDecimal) val2);
	}

	@Override
	public BigDecimal onMinus(Number val1, Number val2) throws ValueConversionException {

		return ((BigDecimal) val1).add(((BigDecimal) val2).negate());
	}

	@Override
	public BigDecimal onMul(Number val1, Number val2) throws ValueConversionException {

		return ((BigDecimal) val1).multiply((BigDecimal) val2);
	}

	@Override
	public BigDecimal onDivide(Number val1, Number val2) throws ValueConversionException {

		// Unbounded divide throws ArithmeticException for non-terminating results such as 1/3,
		// because no MathContext is passed.
		return ((BigDecimal) val1).divide((BigDecimal) val2);
	}

	@Override
	public BigDecimal onDegree(Number val1, Number val2) throws ValueConversionException {

		// The exponent is truncated to an int, so 2.5 is used as 2; a negative exponent makes pow
		// throw.
		return ((BigDecimal) val1).pow(val2.intValue());
	}

	@Override
	public BigDecimal onNegative(Number val1) throws ValueConversionException {

		return ((BigDecimal) val1).negate();
	}

	@Override
	public String getJavaClassName() {

		return BigDecimal.class.getName();
	}

	@Override
	public String getName() {

		String name = super.getName();
		// The name includes precision and scale, for example BigDecimal(10, 2), only when a math
		// context is set.
		if (mathContext != null) { // include precision on name
			name += "(" + mathContext.getPrecision() + ", " + scale + ")";
		}

		return name;
	}

	@Override
	public String getDefaultInitializer(String defaultValue) {

		if (defaultValue == null) {
			return null;
		}

		// Generates constructor code from the literal text, so defaultValue must be a valid
		// BigDecimal string.
		return "new " + getJavaClassName() + "(\"" + defaultValue + "\")";
	}
}
