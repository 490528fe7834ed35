package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

import java.lang.reflect.Array;

import lombok.SneakyThrows;

/**
 * The array type.
 * 
 *
 */
public class ArrayType extends AbstractType<Object[]> {

	private Type<?> elementType;

	ArrayType(Type<?> elementType) {

		super(Types.ARRAY);
		this.elementType = elementType;
	}

	/**
	 * Verifies if this type equals to the given  {@link Type}.
	 * The type and the element types are used to identify a type.
	 * @param toType The {@link Type}. 
	 */
	@Override
	public boolean equals(Type<?> toType) {

		// The cast assumes any type of kind ARRAY is an ArrayType. Element types are compared
		// recursively, so int[] and long[] differ.
		return getType() == toType.getType() && elementType.equals(((ArrayType) toType).getElementType());
	}

	/**
	 * Converts the given value and valuetypes to a object array.
	 * @param value The value to converts.
	 * @param valueType The type that represents the value.
	 */
	@Override
	public Object[] convertValue(Object value, Type<?> valueType) throws ValueConversionException {

		if (value == null) {
			return null;
		}

		else if (this.equals(valueType)) {
			// An exact type match still goes through boxing, because the runtime value may be a
			// primitive array.
			return convertValueToObjectArray(value, valueType);
		}

		else if (valueType.getType() == Types.ARRAY && getElementType().getType() == Types.OBJECT) {

			// An Object[] target accepts any array; elements are passed through or boxed, but not
			// converted.
			return convertValueToObjectArray(value, valueType);
		}

		else if (valueType.getType() == Types.ARRAY && ((ArrayType) valueType).getElementType().getType() == Types.OBJECT) {

			// The source has Object elements, so each non-null element is converted only to check
			// it. The converted results are discarded and the original array is returned.
			Object[] valueArray = (Object[]) value;

			for (Object v : valueArray) {

				if (v != null) {

					elementType.convertValue(v, ((ArrayType) valueType).getElementType());
				}
			}

			return valueArray;
		}

		else if(valueType.getType() == Types.OBJECT && value.getClass().isArray()) {
			
			// Assumes the runtime array has reference elements; a primitive array behind an Object
			// type fails this cast.
			Object[] valueArray = (Object[])value;
			
			Type<?> valueTypeReal = ((ObjectType)valueType).getRealType();
			
			// A real type that is itself an array is unwrapped to its element type, so elements
			// are checked against that element type.
			if(valueTypeReal != null && valueTypeReal instanceof ArrayType) {
				valueTypeReal = ((ArrayType)valueTypeReal).getElementType();
			}
			
			if(valueTypeReal != null) {
				
				// validate real type
				try {
					elementType.canConvert(valueTypeReal);
				} catch (TypeConversionException exception) {
					throw new ValueConversionException(exception.getMessage());
				}
				
			} else {
				
				// Without a known real type, each element is converted as a plain object.
				valueTypeReal = TypeFactory.createObjectType();
			}
			
			// finally convert each array element based on real type of object
			for (Object v : valueArray) {
				
				elementType.convertValue(v, valueTypeReal);
			}
			
			return valueArray;
		}

		// Reached for any other pairing, for example a non-array value declared as OBJECT.
		throw valueConversionException(value, valueType, null);
	}

	/**
	 * Converts the value to a object array. If the source elements (valueType) are primitive, elementType is boxed.
	 * @param value The value to convert to the object array.
	 * @param valueType The type that represents the value.
	 */
	private Object[] convertValueToObjectArray(Object value, Type<?> valueType) throws ValueConversionException {

		if (value == null) {

			return null;
		}

		if (!value.getClass().isArray()) {
			throw valueConversionException(value, valueType, null);
		}

		// A reference-typed array is returned as it is, without converting its elements.
		Class<?> valueElementType = value.getClass().getComponentType();
		if (!valueElementType.isPrimitive()) {
			return (Object[]) value;
		}

		// Boxes a primitive array, for example int[] {1, 2} becomes Integer[] {1, 2}, with each
		// element converted through the element type.
		Class<?> wrappedElementType = TypeFactory.wrapPrimitive(valueElementType);
		if (wrappedElementType == null) {
			throw valueConversionException(value, valueType, null);
		}

		Object[] result = (Object[]) Array.newInstance(wrappedElementType, Array.getLength(value));
		for (int i = 0; i < Array.getLength(value); i++) {

			result[i] = elementType.convertValue(Array.get(value, i), ((ArrayType) valueType).getElementType());
		}

		return result;
	}

	/**
	 * Verifies if this type the given type can be converted to this type.
	 * @param type The type.
	 */
	@Override
	public void canConvert(Type<?> type) throws TypeConversionException {

		// The null type is checked by identity with the shared instance, not by kind.
		if (type == TypeFactory.NULLTYPE) {
			// null type means null
			return;
		}

		if (this.equals(type)) {
			return;
		}

		else if (this.equals(type) || //
				(type.getType() == Types.ARRAY && getElementType().getType() == Types.OBJECT) || //
				(type.getType() == Types.OBJECT)) {

			return;
		}

		throw typeConversionException(type, this);
	}

	public Type<?> getElementType() {

		return elementType;
	}

	@Override
	public String getName() {

		return elementType.getName() + "[]";
	}

	/**
	 * Verifies if the FOR loop is able to iterate over this Type.
	 */
	@Override
	public void validateIterate(Type<?> valueType) throws TriggerFunctionException {

		// With an Object on either side the element type cannot be known until the loop runs.
		if (elementType.getType() == Types.OBJECT || valueType.getType() == Types.OBJECT) {
			// such validation must be performed on runtime
			return;
		}

		if (!elementType.equals(valueType)) {

			throw new TriggerFunctionException("Failed to iterate array of type '" + elementType.getName() + "' with variable of type '" + valueType + "'.");
		}
	}

	/**
	 * Escape the value and return the String representation.
	 */
	@Override
	protected String onEscapeValue(Object value) {

		if (value == null) {
			return "null";
		}

		if (value.getClass().isArray()) {

			StringBuilder builder = new StringBuilder();
			builder.append("{");

			// Produces Java array initializer text, for example {1, 2, 3}, with each element
			// escaped by the element type.
			for (int i = 0; i < ((Object[]) value).length; i++) {

				if (i > 0) {
					builder.append(", ");
				}

				builder.append(elementType.escapeValue(((Object[]) value)[i]));
			}

			builder.append("}");
			return builder.toString();
		}

		return value.toString();
	}

	@SneakyThrows
	@Override
	public Object clone() {

		ArrayType result = (ArrayType) super.clone();

		if (result.elementType != null) {

			// The element type is cloned deeply, so a cloned array type never shares its element
			// type with the original.
			result.elementType = (Type<?>) result.elementType.clone();
		}

		return result;
	}

	@Override
	public String getJavaClassName() {

		if (elementType != null && elementType.getJavaClassName() != null) {
			// JVM array descriptor form, for example [Ljava.lang.String; for a String array.
			return "[L" + elementType.getJavaClassName() + ";";
		}

		return null;
	}
}
