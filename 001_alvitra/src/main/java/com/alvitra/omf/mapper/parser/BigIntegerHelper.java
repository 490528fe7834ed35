/*
 * Supplies BigInteger arithmetic for mapping expressions; every operation coerces its operands
 * with checkValue, which parses strings and rejects null and any other type.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

import java.math.BigInteger;

/**
 * BigInteger helper class - BigInteger data type operations.
 */
class BigIntegerHelper extends NumberHelper<BigInteger> {

	/**
	 * Compares two values.
	 */
	@Override
	int compare(Object value1, Object value2) throws SemanticMapperException {
		return checkValue(value1).compareTo(checkValue(value2));
	}

	/**
	 * @see SemanticStatementHelper
	 */
	@Override
	Object getDefaultValue() {
		return new BigInteger("0");
	}

	/**
	 * @see SemanticStatementHelper
	 */
	@Override
	Object sum(Object value1, Object value2) throws SemanticMapperException {
		return checkValue(value1).add(checkValue(value2));
	}

	/**
	 * @see SemanticStatementHelper
	 */
	@Override
	Object divide(Object value1, Object value2) throws SemanticMapperException {
		// Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3, while a zero
		// divisor throws ArithmeticException.
		return checkValue(value1).divide(checkValue(value2));
	}

	/**
	 * @see SemanticHelper
	 */
	@Override
	BigInteger checkValue(Object value) throws SemanticMapperException {
		if (value == null) {
			throw new SemanticMapperException(3013, "NULL value is passed instead of number value.");
		}
		if (value instanceof String) {
			// Only whole-number text parses, so "1.5" throws NumberFormatException.
			return new BigInteger((String)value);
		} else if (value instanceof BigInteger) {
			return (BigInteger)value;
		} else {
			// Long, Integer and other Number types are not converted and end here.
			throw new SemanticMapperException(3013, "Incompatible data type. Value of type '" + BigInteger.class.getSimpleName() + "' expected.");
		}
	}
}
