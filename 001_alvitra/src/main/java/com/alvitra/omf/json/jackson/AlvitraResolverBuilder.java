/*
 * Decides, per Java type, whether Jackson should write and read type metadata for it, and if so
 * builds the matching type serializer or deserializer. Both build methods first ask useForType,
 * which weighs the configured notation and the set of notation levels; a null result tells Jackson
 * to handle the type without type info. When type info is used, a fresh SemanticTypeIdResolver
 * backed by the alias manager and class loader maps classes to ids, and the notation picks between
 * the TYPE and TOP_ELEMENT handlers. Notation, levels and the type property are fixed at
 * construction; only the default implementation and type id visibility can change afterwards.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * {@code AlvitraResolverBuilder} is an implementation of the {@link TypeResolverBuilder}.
 * <p>
 * It resolves type ids through the alias manager to ease serialization /
 * deserialization of the entity objects, and builds type serializers and deserializers
 * according to the configured JSON notation and notation levels.
 * It uses the {@code AsTopElementSerializer}, {@code AsTopElementDeserializer}, {@code AsSemanticTypeSerializer},
 * {@code AsSemanticTypeDeserializer} resolvers.
 */
public class AlvitraResolverBuilder implements TypeResolverBuilder<AlvitraResolverBuilder> {

	/**
	 * Name of the embedded type field in JSON representations.
	 */
	public final static String TYPE_PROPERTY_NAME = "@type";

	/**
	 * Passed, together with the class loader below, to every type id resolver that idResolver
	 * builds.
	 */
	private final ObjectMediationAliasManager aliasManager;
	private final ClassLoader classLoader;

	private final JsonNotation jsonNotation;
	private final EnumSet<JsonNotationLevel> jsonNotationLevel;
	/**
	 * Holds the same text as TYPE_PROPERTY_NAME and cannot be changed, because typeProperty
	 * throws.
	 */
	private final String typePropertyName = "@type";

	/**
	 * Set through defaultImpl; of the built handlers, only the TOP_ELEMENT deserializer receives
	 * it.
	 */
	protected Class<?> defaultImpl;
	/**
	 * Set through typeIdVisibility and handed to both kinds of deserializer.
	 */
	protected boolean typeIdVisible = false;

	public AlvitraResolverBuilder(ObjectMediationAliasManager aliasManager, ClassLoader classLoader,
			JsonNotation jsonNotation, EnumSet<JsonNotationLevel> jsonNotationLevel) {
		this.aliasManager = aliasManager;
		this.classLoader = classLoader;
		this.jsonNotation = jsonNotation;
		this.jsonNotationLevel = jsonNotationLevel;
	}

	/**
	 * Rejects Jackson's init call with IllegalStateException, because the id resolver comes from
	 * idResolver instead of being supplied.
	 */
	@Override
	public AlvitraResolverBuilder init(JsonTypeInfo.Id idType, TypeIdResolver idRes) {
		String msg = "AlvitraResolverBuilder.init method not allowed";
		throw new IllegalStateException(msg);
	}

	@Override
	public TypeSerializer buildTypeSerializer(SerializationConfig config, JavaType baseType, Collection<NamedType> subtypes) {
		if (!useForType(baseType)) {
			return null;
		}
		TypeIdResolver idRes = idResolver(config, baseType);


		// Any notation other than TYPE and TOP_ELEMENT fails with IllegalStateException instead of
		// falling back to one of them.
		switch (jsonNotation) {
			case TYPE:
				return new AsSemanticTypeSerializer(idRes, null, typePropertyName, jsonNotationLevel);
			case TOP_ELEMENT:
				return new AsTopElementSerializer(idRes, null, jsonNotationLevel);
			default:
				String msg = "Do not know how to construct standard type serializer for notation: " + jsonNotation;
				throw new IllegalStateException(msg);

		}
	}

	@Override
	public TypeDeserializer buildTypeDeserializer(DeserializationConfig config, JavaType baseType,
			Collection<NamedType> subtypes) {
		// Same gate and resolver as the serializer path, so for a given base type and settings, a
		// type is read with type info exactly when it is written with it.
		if (!useForType(baseType))  return null;
		TypeIdResolver idRes = idResolver(config, baseType);
		switch (jsonNotation) {
			case TYPE:
				return new AsSemanticTypeDeserializer(baseType, idRes, typePropertyName, typeIdVisible, baseType, jsonNotationLevel);
			case TOP_ELEMENT:
				return new AsTopElementDeserializer(baseType, idRes, typePropertyName, typeIdVisible, defaultImpl, jsonNotationLevel);
			default:
				String msg = "Do not know how to construct standard type serializer for notation: " + jsonNotation;
				throw new IllegalStateException(msg);
		}
	}


	/**
	 * Checks run in order and the first matching branch decides. Array-ness is recorded before the
	 * loop strips every array dimension, so byte[][] is judged as byte with isArray true and
	 * returns false. Collections and sets never get type info. Maps get it only with TYPE
	 * notation, the POLYMORPHIC_MAPS_AND_COLLECTIONS level, and a raw class that is not one of the
	 * map fallback classes.
	 */
	public boolean useForType(JavaType javaType) {
		boolean isArray = javaType.isArrayType();
		while (javaType.isArrayType()) javaType = javaType.getContentType();

		if (isArray && (javaType.getRawClass() == byte.class || javaType.getRawClass() == Byte.class)) {
			// byte arrays are written without type info
			return false;
		}

		if (Collection.class.isAssignableFrom(javaType.getRawClass()) ||
				Set.class.isAssignableFrom(javaType.getRawClass())) {
			return false;
		} else if (Map.class.isAssignableFrom(javaType.getRawClass())) {
			return (jsonNotation == JsonNotation.TYPE &&
					jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_MAPS_AND_COLLECTIONS) &&
					!AlvitraMapDeserializerResolver.mapFallbacks.values().contains(javaType.getRawClass()));
		} else if (jsonNotation == JsonNotation.TYPE &&
				jsonNotationLevel.contains(JsonNotationLevel.OLD_FABRIC_STYLE_DATE_AND_SQLTIMESTAMP) &&
				(javaType.getRawClass() == Date.class || javaType.getRawClass() == Timestamp.class)) {
			// Date and Timestamp are matched by exact class, so any other Date subclass skips this
			// branch and is judged by the later ones.
			return true;
		} else if (!isArray && JacksonUtils.isPrimitive(javaType.getRawClass())) {
			// Non-array primitives depend only on PRIMITIVE_OBJECTS. Primitive element types of
			// arrays skip this branch and fall through to the enum and level checks below.
			return jsonNotationLevel.contains(JsonNotationLevel.PRIMITIVE_OBJECTS);
		} else if (javaType.getRawClass() == Object.class &&
				jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_PRIMITIVE_OBJECTS)) {
			return true;
		} else if (JacksonUtils.isEnum(javaType.getRawClass())) {
			return (jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM) ||
					jsonNotationLevel.contains(JsonNotationLevel.ENUMS));
		} else if (jsonNotationLevel.contains(JsonNotationLevel.ROOT_ELEMENT) ||
				jsonNotationLevel.contains(JsonNotationLevel.COMPLEX_OBJECTS) ||
				jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM)) {
			// Any of these three levels turns type info on for every remaining type, so
			// POLYMORPHIC_OBJECTS below matters only when none of them is set.
			return true;
		} else if (jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_OBJECTS)) {
			// Under the polymorphic level alone, final classes and Jackson tree nodes are left
			// without type info.
			return !javaType.isFinal() && !TreeNode.class.isAssignableFrom(javaType.getRawClass());

		} else {
			return false;
		}

	}

	/**
	 * Inclusion and the type property are fixed by the notation and typePropertyName, so this
	 * setter and typeProperty throw IllegalStateException.
	 */
	@Override
	public AlvitraResolverBuilder inclusion(JsonTypeInfo.As includeAs) {
		String msg = "AlvitraResolverBuilder.inclusion method not allowed";
		throw new IllegalStateException(msg);
	}

	@Override
	public AlvitraResolverBuilder typeProperty(String propName) {
		String msg = "AlvitraResolverBuilder.typeProperty method not allowed";
		throw new IllegalStateException(msg);
	}

	@Override
	public AlvitraResolverBuilder defaultImpl(Class<?> defaultImpl) {
		this.defaultImpl = defaultImpl;
		return this;
	}

	@Override
	public AlvitraResolverBuilder typeIdVisibility(boolean isVisible) {
		this.typeIdVisible = isVisible;
		return this;
	}

	/**
	 * Accessor for default implementation class that can be used if type id
	 * resolver cannot resolve type, or if type metadata is not included.
	 */
	@Override
	public Class<?> getDefaultImpl() {
		return defaultImpl;
	}

	public String getTypeProperty() { return typePropertyName; }

	public boolean isTypeIdVisible() { return typeIdVisible; }

	/**
	 * Builds a new resolver on each call, bound to the config and base type of that build;
	 * subclasses can override it to supply another resolver.
	 */
	protected TypeIdResolver idResolver(MapperConfig<?> config, JavaType baseType) {
		return new SemanticTypeIdResolver(aliasManager, classLoader, config, baseType);
	}
}
