/*
 * Implements the OBJECT type for values known to be objects whose concrete type may be unknown. It
 * keeps an optional realType that canConvert and convertValue record. Once realType is set, every
 * arithmetic, comparison, validation and escape call is delegated to it; while it is null,
 * arithmetic and comparisons use the parent's versions and validations pass without checking.
 * ListType, MapType, QueueType and EventType read getRealType to decide whether an OBJECT source
 * fits them. getName, equals and clone all take the inner type into account.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

import lombok.SneakyThrows;

/**
 * ObjectType is used to represent a type that's sure to be Object type, but
 * can be anything.
 */
public class ObjectType extends AbstractObjectType<Object> {

	/**
	 * Null until a conversion check runs. setRealType unwraps one OBJECT level, so the stored type
	 * never holds nested OBJECT wrappers.
	 */
	private Type<?> realType;

	protected ObjectType() {
		super(Types.OBJECT);
	}

	public void setRealType(Type<?> realType) {
		// For example, when given OBJECT(INT), INT is stored, so OBJECT(OBJECT(INT)) never forms.
		if (realType.getType() == Types.OBJECT) {
			realType = ((ObjectType) realType).getRealType();
		}

		this.realType = realType;
	}

	public Type<?> getRealType() {
		return realType;
	}

	@Override
	public boolean equals(Type<?> fromType) {
		// Equal when both real types are unknown or both are known and equal; a known type never
		// equals an unknown one.
		return (getType() == fromType.getType() && ((realType == null && ((ObjectType) fromType)
				.getRealType() == null) || (realType != null
				&& ((ObjectType) fromType).getRealType() != null && realType
				.equals(((ObjectType) fromType).getRealType()))));
	}

	@Override
	public Object convertValue(Object value, Type<?> valueType)
			throws ValueConversionException {
		// The value passes through unchanged; the only effect is recording the declared type,
		// which replaces any earlier one.
		setRealType(valueType);

		return value;
	}

	@Override
	public void canConvert(Type<?> fromType) throws TypeConversionException {
		// This never throws, so OBJECT accepts any source type and remembers it for later
		// delegation.
		setRealType(fromType);
	}

	@Override
	public Object sum(Object value1, Type<?> value1Type, Object value2,
			Type<?> value2Type) throws ValueConversionException {
		// For example, after canConvert(INT), sum is handled by the INT type with the same
		// arguments.
		if (realType != null) {
			return realType.sum(value1, value1Type, value2, value2Type);
		}

		return super.sum(value1, value1Type, value2, value2Type);
	}

	@Override
	public Object minus(Object value1, Type<?> value1Type, Object value2,
			Type<?> value2Type) throws ValueConversionException {
		if (realType != null) {
			return realType.minus(value1, value1Type, value2, value2Type);
		}

		return super.minus(value1, value1Type, value2, value2Type);
	}

	@Override
	public Object mul(Object value1, Type<?> value1Type, Object value2,
			Type<?> value2Type) throws ValueConversionException {
		if (realType != null) {
			return realType.mul(value1, value1Type, value2, value2Type);
		}

		return super.mul(value1, value1Type, value2, value2Type);
	}

	@Override
	public Object divide(Object value1, Type<?> value1Type, Object value2,
			Type<?> value2Type) throws ValueConversionException {
		if (realType != null) {
			return realType.divide(value1, value1Type, value2, value2Type);
		}

		return super.divide(value1, value1Type, value2, value2Type);
	}

	@Override
	public Object degree(Object value1, Type<?> value1Type, Object value2,
			Type<?> value2Type) throws ValueConversionException {
		if (realType != null) {
			return realType.degree(value1, value1Type, value2, value2Type);
		}

		return super.degree(value1, value1Type, value2, value2Type);
	}

	@Override
	public Object negative(Object value, Type<?> type)
			throws ValueConversionException {
		if (realType != null) {
			return realType.negative(value, type);
		}

		return super.negative(value, type);
	}

	@Override
	public boolean lessthan(Object value1, Type<?> value1Type, Object value2,
			Type<?> value2Type) throws ValueConversionException {
		if (realType != null) {
			return realType.lessthan(value1, value1Type, value2, value2Type);
		}

		return super.lessthan(value1, value1Type, value2, value2Type);
	}

	@Override
	public boolean greaterthan(Object value1, Type<?> value1Type,
			Object value2, Type<?> value2Type) throws ValueConversionException {
		if (realType != null) {
			return realType
					.greaterthan(value1, value1Type, value2, value2Type);
		}

		return super.greaterthan(value1, value1Type, value2, value2Type);
	}

	@Override
	public boolean lessthanOrEquals(Object value1, Type<?> value1Type,
			Object value2, Type<?> value2Type) throws ValueConversionException {
		if (realType != null) {
			return realType.lessthanOrEquals(value1, value1Type, value2,
					value2Type);
		}

		return super.lessthanOrEquals(value1, value1Type, value2, value2Type);
	}

	@Override
	public boolean greaterthanOrEquals(Object value1, Type<?> value1Type,
			Object value2, Type<?> value2Type) throws ValueConversionException {
		if (realType != null) {
			return realType.greaterthanOrEquals(value1, value1Type, value2,
					value2Type);
		}

		return super.greaterthanOrEquals(value1, value1Type, value2,
				value2Type);
	}

	@Override
	public void validateSum(Type<?> value2Type) throws TypeConversionException {
		// With no known real type the check passes, so type errors can only show up when values
		// are evaluated.
		if (realType != null) {
			realType.validateSum(value2Type);
		}
	}

	@Override
	public void validateMinus(Type<?> value2Type) throws TypeConversionException {
		if (realType != null) {
			realType.validateMinus(value2Type);
		}
	}

	@Override
	public void validateMul(Type<?> value2Type) throws TypeConversionException {
		if (realType != null) {
			realType.validateMul(value2Type);
		}
	}

	@Override
	public void validateDivide(Type<?> value2Type) throws TypeConversionException {
		if (realType != null) {
			realType.validateDivide(value2Type);
		}
	}

	@Override
	public void validateDegree(Type<?> value2Type) throws TypeConversionException {
		if (realType != null) {
			realType.validateDegree(value2Type);
		}
	}

	@Override
	public void validateNegative() throws TypeConversionException {
		if (realType != null) {
			realType.validateNegative();
		}
	}

	@Override
	public void validateEquals(Type<?> value2Type) throws TypeConversionException {
		if (realType != null) {
			realType.validateEquals(value2Type);
		}
	}

	@Override
	public void validateLessthan(Type<?> value2Type)
			throws TypeConversionException {
		if (realType != null) {
			realType.validateLessthan(value2Type);
		}
	}

	@Override
	public void validateGreaterthan(Type<?> value2Type)
			throws TypeConversionException {
		if (realType != null) {
			realType.validateGreaterthan(value2Type);
		}
	}

	@Override
	public void validateLessthanOrEquals(Type<?> value2Type)
			throws TypeConversionException {
		if (realType != null) {
			realType.validateLessthanOrEquals(value2Type);
		}
	}

	@Override
	public void validateGreaterthanOrEquals(Type<?> value2Type)
			throws TypeConversionException {
		if (realType != null) {
			realType.validateGreaterthanOrEquals(value2Type);
		}
	}

	@Override
	public void validateIterate(Type<?> vectorOwner) throws TriggerFunctionException {
		// Iteration is validated only when the real type is known; otherwise any owner is allowed.
		if (realType != null) {
			realType.validateIterate(vectorOwner);
		}
	}

	@Override
	protected String onEscapeValue(Object value) {
		// The inner type's escaping is used, so an OBJECT holding LONG escapes values as LONG
		// does.
		if (realType != null) {
			return realType.escapeValue(value);
		}

		return super.escapeValue(value);
	}

	@Override
	public String getName() {
		// The inner type's name is appended in parentheses, so two OBJECT types with different
		// contents print differently.
		String name = super.getName();

		if (realType != null) {
			name += "(" + realType.getName() + ")";
		}

		return name;
	}

	@Override
	@SneakyThrows
	public Object clone() {
		// @SneakyThrows lets a CloneNotSupportedException escape unchecked.
		ObjectType result = (ObjectType) super.clone();
		if (result.realType != null) {
			// The inner type is cloned as well, because types such as EventType change their own
			// fields during conversion checks, and a shared inner instance would carry those
			// changes between copies.
			result.realType = (Type< ? >) result.realType.clone();
		}

		return result;
	}
}
