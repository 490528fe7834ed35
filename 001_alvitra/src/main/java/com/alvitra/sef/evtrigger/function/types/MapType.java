/*
 * Implements the MAP type, whose values are java.util.Map instances. It accepts NULLTYPE, MAP,
 * DATASPACE_COLLECTION, or an OBJECT whose real type is unknown or MAP. Each convertValue call
 * also sets this instance's semantic class name from the runtime object: the dataspace collection
 * Map class or java.util.Map.
 */
package com.alvitra.sef.evtrigger.function.types;

import java.util.Map;

public class MapType extends AbstractObjectType<Map<?, ?>> {

	protected MapType() {
		super(Types.MAP);

		String className = getType().getName();
		setSemanticTypeName(className);
		setSemanticTypeClassName(Map.class.getName());
	}

	@Override
	public Map<?, ?> convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {

		if (value == null) {
			return null;
		}

		if (canConvertInternal(valueType) && value instanceof Map) {
			// The class name is overwritten on each call, so a shared instance reflects the most
			// recently converted value.
			if (value instanceof com.alvitra.cli.ds.collection.Map) {
				setDataspaceMapClass();
			} else {
				setMapClass();
			}
		} else {
			throw valueConversionException(value, valueType, null);
		}

		return (Map<?, ?>) value;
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

		// A DATASPACE_COLLECTION declared type passes here, but at value time the object must
		// still implement java.util.Map.
		if (fromType.getType() != Types.MAP
				&& fromType.getType() != Types.DATASPACE_COLLECTION
				&& !(fromType.getType() == Types.OBJECT && (((ObjectType) fromType)
						.getRealType() == null || ((ObjectType) fromType)
						.getRealType().getType() == Types.MAP))) {
			return false;
		}

		return true;
	}

	private void setDataspaceMapClass() {
		setSemanticTypeClassName(com.alvitra.cli.ds.collection.Map.class
				.getName());
	}

	private void setMapClass() {
		setSemanticTypeClassName(Map.class.getName());
	}
}
