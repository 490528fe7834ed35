package com.alvitra.sef.evtrigger.function.types;

/**
 * Abstract class for Numeric Types.
 * 
 *
 * @param <T> The non primitive type of the value.
 */
public abstract class AbstractNumberType<T extends Number> extends AbstractType<T> {

	/**
	 * This type is only accessible via subclasses.
	 * @param type The types. 
	 */
	AbstractNumberType(Types type) {

		super(type);
	}

	/**
	 * Verifies if this type can be converted from the given type.
	 * @param typeFrom  The types. 
	 */
	@Override
	public void canConvert(Type<?> typeFrom) throws TypeConversionException {

		// The same type kind is accepted at once; otherwise only the numeric kinds, the null type
		// and the object type pass, so any other kind fails at validation time and not at
		// evaluation time.
		if (typeFrom.getType() == getType()) {
			// type match
			return;
		}

		// validate concrete types
		switch (typeFrom.getType()) {
		case INT:
		case SHORT:
		case LONG:
		case FLOAT:
		case DOUBLE:
		case BIGDECIMAL:
		case BIGINT:
		case BYTE:
		case NULLTYPE:
		case OBJECT:
			return;
		default:
			throw typeConversionException(typeFrom, this);
		}
	}

	/**
	 * Sum the two numeric values. 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T sum(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		// Each operand is converted with its own declared type, so a subclass hook always receives
		// two values of T and may cast them directly.
		return onSum((T) convertValue(value1, type1), (T) convertValue(value2, type2));
	}

	/**
	 * Subtract the two numeric values. 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T minus(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		return onMinus((T) convertValue(value1, type1), (T) convertValue(value2, type2));
	}

	/**
	 * Multiply the two numeric values. 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T mul(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		return onMul((T) convertValue(value1, type1), (T) convertValue(value2, type2));
	}

	/**
	 * Divide the two numeric values. 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T divide(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		// The divisor is converted first so the zero check runs before the dividend is converted.
		T value2Num = (T) convertValue(value2, type2);
		// The check is done on the double value, so a BigDecimal such as 0.00 or a BigInteger zero
		// is rejected the same as an int 0.
		if (value2Num.doubleValue() == 0) {
			throw new ValueConversionException("Divide on 0 is not allowed.");
		}

		return onDivide((T) convertValue(value1, type1), value2Num);
	}

	/**
	 * Calculate the degree of the two numeric values. 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T degree(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		return onDegree((T) convertValue(value1, type1), (T) convertValue(value2, type2));
	}

	/**
	 * Get the negative value.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T negative(Object value, Type<?> type) throws ValueConversionException {

		return onNegative((T) convertValue(value, type));
	}

	/**
	 * Subclasses implement here the numeric value sum.
	 * @param val1 The value1.
	 * @param val2 The value2. 
	 * @return A new numeric that represents the sum.
	 */
	protected abstract T onSum(Number val1, Number val2) throws ValueConversionException;
	
	/**
	 * Subclasses implement here the numeric value minus.
	 * @param val1 The value1.
	 * @param val2 The value2. 
	 * @return A new numeric that represents the minus
	 */
	protected abstract T onMinus(Number val1, Number val2) throws ValueConversionException;
	
	/**
	 * Subclasses implement here the numeric value multi.
	 * @param val1 The value1.
	 * @param val2 The value2. 
	 * @return A new numeric that represents the multi
	 */
	protected abstract T onMul(Number val1, Number val2) throws ValueConversionException;
	
	/**
	 * Subclasses implement here the numeric value divide.
	 * @param val1 The value1.
	 * @param val2 The value2. 
	 * @return A new numeric that represents the divide
	 */
	protected abstract T onDivide(Number val1, Number val2) throws ValueConversionException;
	
	/**
	 * Subclasses implement here the numeric value degree.
	 * @param val1 The value1.
	 * @param val2 The value2. 
	 * @return A new numeric that represents the degree
	 */
	protected abstract T onDegree(Number val1, Number val2) throws ValueConversionException;
	
	/**
	 * Subclasses implement here the numeric value negative.
	 * @param val1 The value.
	 * @return A new numeric that represents the negative
	 */
	protected abstract T onNegative(Number val1) throws ValueConversionException;

	/**
	 * Verifies if the this {@link Type} can sum with the value of the given  {@link Type}.
	 * @param typeFrom  The types. 
	 */
	@Override
	public void validateSum(Type<?> typeFrom) throws TypeConversionException {

		// Every binary arithmetic operation accepts exactly the operand kinds that canConvert
		// accepts.
		canConvert(typeFrom);
	}

	/**
	 * Verifies if the this {@link Type} can minus with the value of the given  {@link Type}.
	 * @param typeFrom  The types. 
	 */
	@Override
	public void validateMinus(Type<?> typeFrom) throws TypeConversionException {

		canConvert(typeFrom);
	}

	/**
	 * Verifies if the this {@link Type} can mul with the value of the given  {@link Type}.
	 * @param typeFrom  The types. 
	 */
	@Override
	public void validateMul(Type<?> typeFrom) throws TypeConversionException {

		canConvert(typeFrom);
	}

	/**
	 * Verifies if the this {@link Type} can divide with the value of the given  {@link Type}.
	 * @param typeFrom  The types. 
	 */
	@Override
	public void validateDivide(Type<?> typeFrom) throws TypeConversionException {

		canConvert(typeFrom);
	}

	
	/**
	 * Verifies if the this {@link Type} can calculate degree with the value of the given  {@link Type}.
	 * @param typeFrom  The types. 
	 */
	@Override
	public void validateDegree(Type<?> typeFrom) throws TypeConversionException {

		canConvert(typeFrom);
	}

	/**
	 * Validate the negative operation of this number type.
	 */
	@Override
	public void validateNegative() throws TypeConversionException {
		// always ok
	}

	/**
	 * The equals for Numeric Types. 
	 * The equals converts the first value to this "real" numeric type and the second value to the double type,
	 * and compares both as doubles.
	 * 
	 * @param value1 The value1.
	 * @param type1  The types that represents the value1. 
	 * @param value2 The value2.
	 * @param type2  The types that represents the value2. 
	 * @return Returns true if both values are equals.
	 */
	@Override
	public boolean equals(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		// Identity covers two nulls, so null equals null yields true here while a single null
		// yields false.
		if (value1 == value2) {
			return true;
		}

		if (value1 == null || value2 == null) {
			return false;
		}
		// Comparing as doubles means large longs or BigIntegers beyond 2^53 can compare equal when
		// they differ, for example 9007199254740993 and 9007199254740992.
		Number number1 = (T) convertValue(value1, type1);
		Number number2 = TypeFactory.DOUBLE.convertValue(value2, type2);
		return number1.doubleValue() == number2.doubleValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean lessthan(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		// Unlike equals, ordering comparisons reject null on either side with an exception and do
		// not return false.
		if (value1 == null || value2 == null) {
			throw new ValueConversionException("Null values not allowed in '<' condition.");
		}
		Number number1 = (T) convertValue(value1, type1);
		Number number2 = TypeFactory.DOUBLE.convertValue(value2, type2);
		return number1.doubleValue() < number2.doubleValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean greaterthan(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		if (value1 == null || value2 == null) {
			throw new ValueConversionException("Null values not allowed in '>' condition.");
		}

		Number number1 = (T) convertValue(value1, type1);
		Number number2 = TypeFactory.DOUBLE.convertValue(value2, type2);
		return number1.doubleValue() > number2.doubleValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean lessthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		if (value1 == null || value2 == null) {
			throw new ValueConversionException("Null values not allowed in '<=' condition.");
		}

		Number number1 = (T) convertValue(value1, type1);
		Number number2 = TypeFactory.DOUBLE.convertValue(value2, type2);
		return number1.doubleValue() <= number2.doubleValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean greaterthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		if (value1 == null || value2 == null) {
			throw new ValueConversionException("Null values not allowed in '>=' condition.");
		}

		Number number1 = (T) convertValue(value1, type1);
		Number number2 = TypeFactory.DOUBLE.convertValue(value2, type2);
		return number1.doubleValue() >= number2.doubleValue();
	}

	@Override
	public void validateEquals(Type<?> valueType) throws TypeConversionException {

		// The right operand of every comparison goes through the double type, so it is validated
		// against the double type rather than this one.
		TypeFactory.DOUBLE.canConvert(valueType);
	}

	@Override
	public void validateLessthan(Type<?> valueType) throws TypeConversionException {

		TypeFactory.DOUBLE.canConvert(valueType);
	}

	@Override
	public void validateGreaterthan(Type<?> valueType) throws TypeConversionException {

		TypeFactory.DOUBLE.canConvert(valueType);
	}

	@Override
	public void validateLessthanOrEquals(Type<?> valueType) throws TypeConversionException {

		TypeFactory.DOUBLE.canConvert(valueType);
	}

	@Override
	public void validateGreaterthanOrEquals(Type<?> valueType) throws TypeConversionException {

		TypeFactory.DOUBLE.canConvert(valueType);
	}

	/**
	 * Escape the given numeric value.
	 */
	@Override
	protected String onEscapeValue(Object value) {

		return value.toString();
	}
	
	/**
	 * Strips one trailing Java literal suffix so text such as "10L" or "2.5f" parses; "5" is left
	 * as is because a single character is never treated as a suffix.
	 */
	protected String removeNumberSuffix(String value) {

		// Needs at least two characters, so "L" on its own is left alone and then fails to parse.
		if (value != null && value.length() >= 2) {
			if (value.endsWith("l") || value.endsWith("L") || value.endsWith("f") || value.endsWith("F") || value.endsWith("d") || value.endsWith("D")) {
				value = value.substring(0, value.length() - 1); // ignore any Number suffix
			}
		}
		
		return value;
	}
}
