/*
 * Supplies double arithmetic for mapping expressions; checkValue parses strings and converts any
 * Number to Double before each operation.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.omf.mapper.SemanticMapperException;

/**
 * Double helper class - Double data type operations.
 */
class DoubleHelper extends NumberHelper<Double> {

	/**
	 * Compares two values.
	 */
	@Override
	int compare(Object value1, Object value2) throws SemanticMapperException {
		// Double.compareTo treats NaN as equal to itself and above every other value, and places
		// -0.0 below 0.0.
		return checkValue(value1).compareTo(checkValue(value2));
	}

	/**
	 * @see SemanticStatementHelper
	 */
	@Override
	Object getDefaultValue() {
		return Double.valueOf("0");
	}

	/**
	 * @see SemanticStatementHelper
	 */
	@Override
	Object sum(Object value1, Object value2) throws SemanticMapperException {
		return checkValue(value1) .doubleValue() + checkValue(value2) .doubleValue();
	}

	/**
	 * @see SemanticStatementHelper
	 */
	@Override
	Object divide(Object value1, Object value2) throws SemanticMapperException {
		// Floating division never throws: 1 / 0 gives Infinity and 0 / 0 gives NaN.
		return checkValue(value1) .doubleValue() / checkValue(value2) .doubleValue();
	}

	/**
	 * @see SemanticHelper
	 */
	@Override
	Double checkValue(Object value) throws SemanticMapperException {
		if (value == null) {
			throw new SemanticMapperException(3013, "NULL value is passed instead of number value.");
		}
		if (value instanceof String) {
			return Double.valueOf((String)value);
		} else if (!(value instanceof Double)) {
			if (value instanceof Number) {
				// An Integer 5 becomes 5.0 here; non-numeric, non-string values fall through to
				// the cast below.
				return ((Number)value).doubleValue();
			}
		}
		return (Double)value;
	}
}
