/*
 * Supplies the BigInteger number type: the inherited sum, minus, mul, divide, degree and negative
 * methods first pass both operands through convertValue, then call the on* methods here. It also
 * gives the Java class name and the source code used to initialize variables.
 */
package com.alvitra.sef.evtrigger.function.types;

import java.math.BigInteger;

/**
 * The BigInteger type.
 * 
 *
 */
public class BigIntegerType extends AbstractNumberType<BigInteger> {

	BigIntegerType() {

		super(Types.BIGINT);
	}

	@Override
	public BigInteger convertValue(Object value, Type<?> valueType) throws ValueConversionException {

		if (value == null) {
			return null;
		}

		if (value instanceof BigInteger) {

			return (BigInteger) value;
		}

		if (value instanceof Number) {

			// Other Number values go through longValue, so fractions are truncated; for example,
			// 3.9 becomes 3.
			return BigInteger.valueOf(((Number) value).longValue());
		}

		try {

			// Any other value is parsed from its toString with one trailing l/L/f/F/d/D removed,
			// so "42L" becomes 42, while "4.5" throws.
			return new BigInteger(removeNumberSuffix(value.toString()));

		} catch (NumberFormatException numberException) {

			throw valueConversionException(value, valueType, numberException);
		}
	}

	@Override
	public BigInteger onSum(Number val1, Number val2) throws ValueConversionException {

		return ((BigInteger) val1).add((BigInteger) val2);
	}

	@Override
	public BigInteger onMinus(Number val1, Number val2) throws ValueConversionException {

		return ((BigInteger) val1).add(((BigInteger) val2).negate());
	}

	@Override
	public BigInteger onMul(Number val1, Number val2) throws ValueConversionException {

		return ((BigInteger) val1).multiply((BigInteger) val2);
	}

	@Override
	public BigInteger onDivide(Number val1, Number val2) throws ValueConversionException {

		// Truncates toward zero, so 7/2 gives 3; divide has already rejected a zero divisor.
		return ((BigInteger) val1).divide((BigInteger) val2);
	}

	@Override
	public BigInteger onDegree(Number val1, Number val2) throws ValueConversionException {

		// The exponent comes from intValue, and a negative exponent makes pow throw
		// ArithmeticException.
		return ((BigInteger) val1).pow(val2.intValue());
	}

	@Override
	public BigInteger onNegative(Number val1) throws ValueConversionException {

		return ((BigInteger) val1).negate();
	}

	@Override
	public String getJavaClassName() {

		return BigInteger.class.getName();
	}

	@Override
	public String getDefaultInitializer(String defaultValue) {

		if (defaultValue == null) {
			return null;
		}

		// A default value of "10" yields new java.math.BigInteger("10").
		return "new " + getJavaClassName() + "(\"" + defaultValue + "\")";
	}
}
