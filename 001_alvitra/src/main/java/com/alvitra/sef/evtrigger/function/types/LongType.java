/*
 * Implements the LONG type: it turns values into Long, including date and time values as epoch
 * milliseconds, does long arithmetic, and builds a Java default initializer with an L suffix.
 * canConvert adds the date-like source types to the numeric rules it inherits. Conversion checks
 * in order: Long, any Number, the date classes, then the value's text.
 */
package com.alvitra.sef.evtrigger.function.types;

import java.sql.Timestamp;
import java.util.Date;

public class LongType extends AbstractNumberType<Long> {

	LongType() {
		super(Types.LONG);
	}

	@Override
	public void canConvert(Type<?> typeFrom) throws TypeConversionException {

		// A LONG source returns at once, before the switch.
		if (typeFrom.getType() == getType()) {
			return;
		}

		switch (typeFrom.getType()) {
		// DATE, SQL_DATE and SQL_TIMESTAMP sources are accepted here; every other source goes to
		// the parent check.
		case DATE:
		case SQL_DATE:
		case SQL_TIMESTAMP:
			return;
		default:
			super.canConvert(typeFrom);
		}
	}

	@Override
	public Long convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {

		if (value == null) {
			return null;
		}

		if (value instanceof Long) {
			return (Long) value;
		}

		if (value instanceof Number) {
			return ((Number) value).longValue();
		}

		// A date gives its milliseconds since the epoch; the epoch itself gives 0L.
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}

		if (value instanceof java.sql.Date) {
			return ((java.sql.Date) value).getTime();
		}

		if (value instanceof Timestamp) {
			return ((Timestamp) value).getTime();
		}

		try {
			return Long.valueOf(removeNumberSuffix(value.toString()));
		} catch (NumberFormatException exception) {
			throw valueConversionException(value, valueType, exception);
		}
	}

	public Long onSum(Number value1, Number value2)
			throws ValueConversionException {
		// Both operands must be Long. Overflow wraps as with Java long addition.
		return (Long) value1 + (Long) value2;
	}

	public Long onMinus(Number value1, Number value2)
			throws ValueConversionException {
		return (Long) value1 - (Long) value2;
	}

	public Long onMul(Number value1, Number value2)
			throws ValueConversionException {
		return (Long) value1 * (Long) value2;
	}

	public Long onDivide(Number value1, Number value2)
			throws ValueConversionException {
		// Division truncates toward zero, and a zero divisor throws ArithmeticException.
		return (Long) value1 / (Long) value2;
	}

	/**
	 * longValue clamps the double result to the long range; results above 2^53 may lose precision
	 * in the double step.
	 */
	public Long onDegree(Number value1, Number value2)
			throws ValueConversionException {
		// token1 ** token2 <==> System.Math.Pow(token1, token2)
		return new Double(Math.pow(value1.doubleValue(), value2.doubleValue()))
				.longValue();
	}

	public Long onNegative(Number value) throws ValueConversionException {
		return -(Long) value;
	}

	@Override
	public String getJavaClassName() {
		return Long.class.getName();
	}

	@Override
	public String getDefaultInitializer(String defaultValue) {
		if (defaultValue == null) {
			return null;
		}

		// For example, "10" gives "new java.lang.Long((long)10L)".
		return "new " + getJavaClassName() + "((long)"
				+ onEscapeValue(defaultValue) + ")";
	}

	@Override
	protected String onEscapeValue(Object value) {
		// An existing l or L suffix is kept, so the suffix is never doubled.
		if (value instanceof String && (((String) value).endsWith("l") || ((String) value)
				.endsWith("L"))) {
			return (String) value;
		}

		return value.toString() + "L";
	}

}
