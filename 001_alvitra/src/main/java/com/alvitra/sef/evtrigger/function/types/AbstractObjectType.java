package com.alvitra.sef.evtrigger.function.types;

/**
 * Abstract class for the Object Types.
 * 
 *
 * @param <T> The Non Primitive type of the value.
 */
public abstract class AbstractObjectType<T> extends AbstractType<T> {

	private String semanticTypeClassName;
	private String semanticTypeName;

	protected AbstractObjectType(Types type) {

		super(type);
	}

	@Override
	public String getName() {

		// Falls back to the kind name until a semantic type name is set.
		return semanticTypeName != null ? semanticTypeName : super.getName();
	}

	/**
	 * Verifies if this {@link Type} equals the given {@link Type}.
	 * The semantic type class is used to check if both types are equals.
	 * @param toType The {@link Type}.
	 */
	@Override
	public boolean equals(Type<?> toType) {

		// Besides identity, two object types are equal only when both carry the same non-null
		// semantic class name; two object types without one are not equal. The cast assumes that a
		// matching kind means toType is an AbstractObjectType.
		return this == toType || getType() == toType.getType() && semanticTypeClassName != null && ((AbstractObjectType<?>) toType).getSemanticTypeClassName() != null
				&& semanticTypeClassName.equals(((AbstractObjectType<?>) toType).getSemanticTypeClassName());
	}

	/**
	 * Escape the value.
	 */
	@Override
	protected String onEscapeValue(Object value) {

		return value.toString();
	}

	protected void setSemanticTypeName(String semanticTypeName) {

		this.semanticTypeName = semanticTypeName;
	}
	
	public String getSemanticTypeName() {
		return this.semanticTypeName;
	}

	protected void setSemanticTypeClassName(String semanticTypeClassName) {

		this.semanticTypeClassName = semanticTypeClassName;
	}

	public String getSemanticTypeClassName() {

		return semanticTypeClassName;
	}

	@Override
	public String getJavaClassName() {

		return getSemanticTypeClassName();
	}
}
