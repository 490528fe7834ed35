/*
 * Implements the INT type: it turns values into Integer and does int arithmetic on Integer
 * operands. Conversion takes Integer as is, narrows any other Number with intValue, and otherwise
 * parses the value's text. getDefaultInitializer builds a Java expression that creates an Integer.
 */
package com.alvitra.sef.evtrigger.function.types;

public class IntType extends AbstractNumberType<Integer> {

	IntType() {
		super(Types.INT);
	}

	@Override
	public Integer convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {

		if (value == null) {
			return null;
		}

		if (value instanceof Integer) {
			return (Integer) value;
		}

		if (value instanceof Number) {
			// Narrowing truncates or drops high bits; for example, Double 2.9 gives 2.
			return ((Number) value).intValue();
		}

		try {
			return Integer.valueOf(removeNumberSuffix(value.toString()));
		} catch (NumberFormatException exception) {
			throw valueConversionException(value, valueType, exception);
		}
	}

	public Integer onSum(Number value1, Number value2)
			throws ValueConversionException {
		// Both operands must be Integer. The sum wraps on overflow, so Integer.MAX_VALUE + 1 gives
		// Integer.MIN_VALUE.
		return ((Integer) value1).intValue() + ((Integer) value2).intValue();
	}

	public Integer onMinus(Number value1, Number value2)
			throws ValueConversionException {
		return ((Integer) value1).intValue() - ((Integer) value2).intValue();
	}

	public Integer onMul(Number value1, Number value2)
			throws ValueConversionException {
		return ((Integer) value1).intValue() * ((Integer) value2).intValue();
	}

	public Integer onDivide(Number value1, Number value2)
			throws ValueConversionException {
		// Integer division truncates toward zero, so 7 / 2 = 3, and a zero divisor throws
		// ArithmeticException.
		return ((Integer) value1).intValue() / ((Integer) value2).intValue();
	}

	/**
	 * intValue truncates the double result and clamps it to the int range; for example, 2 raised
	 * to -1 gives 0.5, which becomes 0.
	 */
	public Integer onDegree(Number value1, Number value2)
			throws ValueConversionException {
		// token1 ** token2 <==> System.Math.Pow(token1, token2)
		return new Double(Math.pow(value1.doubleValue(), value2.doubleValue()))
				.intValue();
	}

	public Integer onNegative(Number value) throws ValueConversionException {
		// Negating Integer.MIN_VALUE wraps back to Integer.MIN_VALUE.
		return -((Integer) value).intValue();
	}

	@Override
	public String getJavaClassName() {
		return Integer.class.getName();
	}

	@Override
	public String getDefaultInitializer(String defaultValue) {
		if (defaultValue == null) {
			return null;
		}

		// The default text is inserted without escaping, so "5" gives "new
		// java.lang.Integer((int)5)".
		return "new " + getJavaClassName() + "((int)" + defaultValue + ")";
	}

}
