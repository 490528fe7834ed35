package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

/**
 * Abstract class for the {@link Type}.
 * 
 *
 * @param <T> The type of the value.
 */
public abstract class AbstractType<T> extends CloneableDataObject implements Type<T> {

	private Types type;

	AbstractType(Types type) {

		this.type = type;
	}

	@Override
	public Types getType() {

		return type;
	}

	@Override
	public String getName() {

		return type.getName();
	}

	@Override
	public String toString() {

		return getName();
	}

	/**
	 * Verifies if this type equals to the given  {@link Type}.
	 * The type is only used to identify a type.
	 * @param toType The {@link Type}. 
	 */
	@Override
	public boolean equals(Type<?> toType) {

		// Only the kind is compared here, so subclasses with extra identity, such as an element
		// type or a semantic class, override this.
		return type == toType.getType();
	}

	protected ValueConversionException valueConversionException(Object value, Type<?> valueType, Exception cause) {

		return new ValueConversionException(value, valueType, this, cause);
	}

	protected TypeConversionException typeConversionException(Type<?> typeFrom, Type<?> typeTo) {

		return new TypeConversionException(typeFrom, typeTo);
	}

	/**
	 *  Sum the two values.
	 */
	@Override
	public T sum(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		// Value operations throw ValueConversionException, whereas the matching validate methods
		// throw TypeConversionException; the caller can tell evaluation errors from type errors
		// this way.
		throw operationNotSupportedException("sum");
	}

	/**
	 *  Subtract the two values.
	 */
	@Override
	public T minus(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		throw operationNotSupportedException("minus");
	}

	/**
	 *  Multiply the two values.
	 */
	@Override
	public T mul(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		throw operationNotSupportedException("multiplication");
	}

	/**
	 *  Divide the two values.
	 */
	@Override
	public T divide(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		throw operationNotSupportedException("divide");
	}

	/**
	 *  Get degree of the two values.
	 */
	@Override
	public T degree(Object value1, Type<?> type1, Object value2, Type<?> type2) throws ValueConversionException {

		throw operationNotSupportedException("degree");
	}

	/**
	 *  Get negative.
	 */
	@Override
	public T negative(Object value, Type<?> type) throws ValueConversionException {

		throw operationNotSupportedException("negative");
	}

	/**
	 * Verifies if this Type sum together with the given  {@link Type}.
	 */
	@Override
	public void validateSum(Type<?> valueType) throws TypeConversionException {

		// Validation is refused by default, so a subclass must override validateX as well as X to
		// enable an operation.
		throw operationNotSupportedForTypesException("sum");
	}

	/**
	 * Verifies if this Type minus together with the given  {@link Type}.
	 */
	@Override
	public void validateMinus(Type<?> valueType) throws TypeConversionException {

		throw operationNotSupportedForTypesException("minus");
	}

	/**
	 * Verifies if this Type multiply together with the given  {@link Type}.
	 */
	@Override
	public void validateMul(Type<?> valueType) throws TypeConversionException {

		throw operationNotSupportedForTypesException("mul");
	}

	/**
	 * Verifies if this Type divide together with the given  {@link Type}.
	 */
	@Override
	public void validateDivide(Type<?> valueType) throws TypeConversionException {

		throw operationNotSupportedForTypesException("divide");
	}

	/**
	 * Verifies if this Type calculates degree together with the given  {@link Type}.
	 */
	@Override
	public void validateDegree(Type<?> valueType) throws TypeConversionException {

		throw operationNotSupportedForTypesException("degree");
	}

	/**
	 * Validate negative.
	 */
	@Override
	public void validateNegative() throws TypeConversionException {

		throw operationNotSupportedForTypesException("negative");
	}

	/**
	 * Compares for equality the two values. 
	 */
	@Override
	public boolean equals(Object val1, Type<?> type1, Object val2, Type<?> type2) throws ValueConversionException {

		// Two nulls, or the same reference, are equal; one null is never equal to a non-null
		// value.
		if (val1 == val2) {
			return true;
		}

		if (val1 == null || val2 == null) {
			return false;
		}

		// Both sides are converted to this type before equals is called, so for example an int 1
		// and a String "1" match if convertValue accepts both.
		return convertValue(val1, type1).equals(convertValue(val2, type2));
	}

	/**
	 * Verifies if the type can equal together with the given  {@link Type}.
	 */
	@Override
	public void validateEquals(Type<?> valueType) throws TypeConversionException {

		// Equality is the one comparison allowed by default: any type this type can convert from
		// may be compared with it.
		canConvert(valueType);
	}

	/**
	 * Verifies if the val1 is less than val2.
	 */
	@Override
	public boolean lessthan(Object val1, Type<?> type1, Object val2, Type<?> type2) throws ValueConversionException {

		throw operationNotSupportedException("lessthan");
	}

	/**
	 * Verifies if the val1 is greater than val2.
	 */
	@Override
	public boolean greaterthan(Object val1, Type<?> type1, Object val2, Type<?> type2) throws ValueConversionException {

		throw operationNotSupportedException("greaterthan");
	}

	/**
	 * Verifies if the val1 is less or equal than val2.
	 */
	@Override
	public boolean lessthanOrEquals(Object val1, Type<?> type1, Object val2, Type<?> type2) throws ValueConversionException {

		throw operationNotSupportedException("lessthanOrEquals");
	}

	/**
	 * Verifies if the val1 is greater or equal than val2.
	 */
	@Override
	public boolean greaterthanOrEquals(Object val1, Type<?> type1, Object val2, Type<?> type2) throws ValueConversionException {

		throw operationNotSupportedException("greaterthanOrEquals");
	}

	/**
	 * Verifies if this Type is less together with the given  {@link Type}.
	 */
	@Override
	public void validateLessthan(Type<?> valueType) throws TypeConversionException {

		throw operationNotSupportedForTypesException("lessthan");
	}

	/**
	 * Verifies if this Type is greater together with the given  {@link Type}.
	 */
	@Override
	public void validateGreaterthan(Type<?> valueType) throws TypeConversionException {

		throw operationNotSupportedForTypesException("greaterthan");
	}

	/**
	 * Verifies if this Type is less or equal together with the given  {@link Type}.
	 */
	@Override
	public void validateLessthanOrEquals(Type<?> valueType) throws TypeConversionException {

		throw operationNotSupportedForTypesException("lessthanOrEquals");
	}

	/**
	 * Verifies if this Type is greater or equal together with the given  {@link Type}.
	 */
	@Override
	public void validateGreaterthanOrEquals(Type<?> valueType) throws TypeConversionException {

		throw operationNotSupportedForTypesException("greaterthanOrEquals");
	}

	/**
	 * Verifies if the FOR loop is able to iterate over this Type.
	 */
	@Override
	public void validateIterate(Type<?> valueType) throws TriggerFunctionException {

		throw new TriggerFunctionException("Failed to iterate variable of type '" + valueType.getName() + "'.");
	}

	/**
	 * Create the operation not supported exception.
	 * @param operationName The name of the operation.
	 * @return The exception to throw.
	 */
	private ValueConversionException operationNotSupportedException(String operationName) {

		return new ValueConversionException("Operation '" + operationName + "' not available for type '" + getName() + "'.");
	}

	/**
	 * Create the operation not supported for types exception.
	 * @param operationName The name of the operation.
	 * @return The exception to throw.
	 */
	private TypeConversionException operationNotSupportedForTypesException(String operationName) {

		return new TypeConversionException("Operation '" + operationName + "' not available for type '" + getName() + "'.");
	}

	/**
	 * Escape the value and returns the String representation.
	 */
	@Override
	public String escapeValue(Object value) {

		// Null escapes to Java null, not the text "null"; toString(Object) below does the
		// opposite. Subclasses never see null in onEscapeValue.
		if (value == null) {
			return null;
		}

		return onEscapeValue(value);
	}

	@Override
	public String toString(Object value) {

		if (value == null) {
			return "null";
		}

		return onToString(value);
	}

	/**
	 * Subclasses implement here the escape logic.
	 * @param value The value to escape.
	 * @return The String representation of the the given value.
	 */
	protected abstract String onEscapeValue(Object value);
	
	/**
	 * Override if your needs to convert this type to a different string stuff.
	 * @param value The value to convert.
	 * @return The String representation of the the given value.
	 */
	protected String onToString(Object value) {
		
		return value.toString();
	}

	/**
	 * Get the initializer java code for this type. This is used to initialize local variables and to generate arrays.
	 * @param defaultValue The default value used for initialization.
	 * @return The default code for initialize variables.
	 */
	@Override
	public String getDefaultInitializer(String defaultValue) {

		// Null means no initializer code exists for this type; subclasses return code only when
		// they have a literal form.
		return null;
	}

	/**
	 * Get the initializer java code for this type when declared on a java bean or as object members. This is used to re-set variables.
	 * @param defaultValue The default value used for initialization.
	 * @return The default code for initialize variables.
	 */
	@Override
	public String getDefaultObjectInitializer(String defaultValue) {

		// Object members reuse the local variable initializer unless a subclass overrides this.
		return getDefaultInitializer(defaultValue);
	}

	/**
	 * Get the java code that is used for constructor initializing for this variable based on this type.
	 * @param variableName The name of the variable.
	 * @param defaultValue The default value used for initialization.
	 * @return The initializer code used by constructors.
	 */
	@Override
	public String getConstructorInitializer(String variableName, String defaultValue) {

		return null;
	}
}
