/*
 * Implements NULLTYPE, the type of a null value. Only null converts, and only this same instance
 * is accepted as a source. Values escape to the literal "null", and no Java class name is
 * reported.
 */
package com.alvitra.sef.evtrigger.function.types;

public class NullType extends AbstractType<Object> {

	NullType() {
		super(Types.NULLTYPE);
	}

	@Override
	public Object convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {
		if (value == null) {
			return null;
		}

		throw valueConversionException(value, valueType, new Exception(
				"Null value can be converted to NULLTYPE only."));
	}

	@Override
	public void canConvert(Type<?> fromType) throws TypeConversionException {
		// Uses identity comparison, so any other NullType instance is rejected.
		if (fromType == this) {
			return;
		}

		throw typeConversionException(fromType, this);
	}

	@Override
	protected String onEscapeValue(Object value) {
		return "null";
	}

	@Override
	public String getJavaClassName() {
		return null;
	}

}
