/*
 * Supplies byte arithmetic, coercing operands through checkValue, which parses strings, passes
 * bytes through and narrows any other Number.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

/**
 * Byte helper class - Byte data type operations.
 */
class ByteHelper extends NumberHelper<Byte> {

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
		return (byte)0x0;
	}

	/**
	 * @see SemanticStatementHelper
	 */
	@Override
	Object sum(Object value1, Object value2) throws SemanticMapperException {
		// Byte operands are promoted to int, so the result is an Integer: 100 + 100 gives 200, not
		// a wrapped byte.
		return checkValue(value1).byteValue() + checkValue(value2).byteValue();
	}

	/**
	 * @see SemanticStatementHelper
	 */
	@Override
	Object divide(Object value1, Object value2) throws SemanticMapperException {
		// Integer division on promoted ints: 7 / 2 gives 3, and a zero divisor throws
		// ArithmeticException.
		return checkValue(value1).byteValue() / checkValue(value2).byteValue();
	}

	/**
	 * @see SemanticHelper
	 */
	@Override
	Byte checkValue(Object value) throws SemanticMapperException {
		if (value == null) {
			throw new SemanticMapperException(3013, "NULL value is passed instead of number value.");
		}
		if (value instanceof String) {
			return Byte.valueOf((String)value);
		} else if (!(value instanceof Byte)) {
			if (value instanceof Number) {
				// Narrowing keeps the low eight bits, so an Integer 300 becomes 44.
				return ((Number)value).byteValue();
			}
		}
		return (Byte)value;
	}
}
