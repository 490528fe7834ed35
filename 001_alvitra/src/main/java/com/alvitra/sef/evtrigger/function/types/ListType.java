/*
 * Implements the LIST type, whose values are java.util.List instances. Its semantic name is the
 * name of its Types constant and its semantic class name is java.util.List, both fixed at
 * construction. It accepts NULLTYPE, LIST, or an OBJECT whose real type is unknown or LIST. Any
 * owner is allowed when iterating.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

import java.util.List;

public class ListType extends AbstractObjectType<List<?>> {

	protected ListType() {
		super(Types.LIST);

		String className = getType().getName();
		setSemanticTypeName(className);
		setSemanticTypeClassName(List.class.getName());
	}

	@Override
	public List<?> convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {

		if (value == null) {
			return null;
		}

		// Both the declared type and the runtime object must fit, so an OBJECT-typed value that is
		// not a List is rejected.
		if (canConvertInternal(valueType) && value instanceof List) {
			return (List<?>) value;
		}

		throw valueConversionException(value, valueType, null);
	}

	@Override
	public void canConvert(Type<?> fromType) throws TypeConversionException {
		if (!canConvertInternal(fromType)) {
			throw typeConversionException(fromType, this);
		}
	}

	private boolean canConvertInternal(Type<?> fromType) {

		if (fromType.getType() == Types.NULLTYPE) {
			return true;
		}

		// An OBJECT with no known real type is accepted, which leaves the actual check to the
		// instanceof test at value time.
		if (fromType.getType() != Types.LIST
				&& !(fromType.getType() == Types.OBJECT && (((ObjectType) fromType)
						.getRealType() == null || ((ObjectType) fromType)
						.getRealType().getType() == Types.LIST))) {
			return false;
		}

		return true;
	}

	@Override
	public void validateIterate(Type<?> vectorOwner)
			throws TriggerFunctionException {
		// any list may be iterated
	}
}
