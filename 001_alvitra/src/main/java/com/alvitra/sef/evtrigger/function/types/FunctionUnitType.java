/*
 * Serves as the base for types whose values are FunctionsUnit instances; each subclass passes its
 * own Types constant. A value converts if it is null or any FunctionsUnit. A source type converts
 * if it is NULLTYPE, a FunctionUnitType with the same constant, or an OBJECT whose unwrapped type
 * is unknown or has that constant. No Java class name is reported.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnit;

/**
 * Base class of types whose values are function units.
 */
public abstract class FunctionUnitType extends AbstractType<FunctionsUnit> {

	protected FunctionUnitType(Types type) {
		super(type);
	}

	@Override
	public FunctionsUnit convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {

		if (value == null) {
			return null;
		}

		// Subclasses of FunctionsUnit are accepted as well.
		if (FunctionsUnit.class.isAssignableFrom(value.getClass())) {
			return (FunctionsUnit) value;
		}

		throw valueConversionException(value, valueType, null);
	}

	@Override
	public void canConvert(Type<?> fromType) throws TypeConversionException {
		if (!canConvertInternal(fromType)) {
			throw typeConversionException(fromType, this);
		}
	}

	@Override
	protected String onEscapeValue(Object value) {
		return value.toString();
	}

	private boolean canConvertInternal(Type<?> fromType) {

		if (fromType.getType() == Types.NULLTYPE) {
			return true;
		}

		// Matching on getType and not on class keeps function unit types with different constants
		// from converting into each other.
		return (fromType instanceof FunctionUnitType && fromType.getType() == getType())
				|| (TypeFactory.isObjectType(fromType) && (TypeFactory
						.unwrapObjectType(fromType) == null || TypeFactory
						.unwrapObjectType(fromType) == getType()));
	}

	@Override
	public String getJavaClassName() {
		return null;
	}
}
