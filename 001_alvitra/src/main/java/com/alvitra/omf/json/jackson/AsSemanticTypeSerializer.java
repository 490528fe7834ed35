/*
 * Writes a value's type id as a property inside its JSON object, and decides for each value from a
 * set of JsonNotationLevel flags whether any id is written at all. Objects get the id as an extra
 * property. Scalars, byte arrays and string-shaped values are boxed as an object that holds the id
 * and a "value" field. Arrays are written without an id. writeTypePrefix and writeTypeSuffix must
 * be called as a pair on the same WritableTypeId, because the prefix leaves a marker in its extra
 * field that tells the suffix whether it opened an object. The static decision and base-type
 * helpers are also used by the wrapper-object serializer.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.TypeSerializerBase;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.EnumSet;

/**
 * Serializes class type to JSON as "property".
 */
class AsSemanticTypeSerializer extends TypeSerializerBase {

    /**
     * Name of the JSON property that carries the type id; it is passed unchanged to each
     * per-property copy.
     */
    private final String typePropertyName;
    /**
     * Flags that decide which kinds of values get a type id; each copy made by forProperty
     * receives the same set instance.
     */
    private final EnumSet<JsonNotationLevel> jsonNotationLevel;

    /**
     * Constructor for the serializer with typeId property name.
     */
    public AsSemanticTypeSerializer(final TypeIdResolver idRes, final BeanProperty property, final String typePropertyName,
            final EnumSet<JsonNotationLevel> jsonNotationLevel) {
        super(idRes, property);
        this.typePropertyName = typePropertyName;
        this.jsonNotationLevel = jsonNotationLevel;
    }

    @Override
    public AsSemanticTypeSerializer forProperty(final BeanProperty prop) {
        // Keeps this instance when the property is unchanged; otherwise binds a copy with the same
        // resolver, property name and flags to the new property.
        return _property == prop ? this
                : new AsSemanticTypeSerializer(_idResolver, prop, this.typePropertyName, this.jsonNotationLevel);
    }

    @Override
    public String getPropertyName() {
        return this.typePropertyName;
    }

    @Override
    public JsonTypeInfo.As getTypeInclusion() {
        return JsonTypeInfo.As.PROPERTY;
    }

    /**
     * Enums are judged by ENUMS below the root and by ROOT_ENUM at the root, and other primitives
     * by PRIMITIVE_OBJECTS. Either kind also qualifies under POLYMORPHIC_PRIMITIVE_OBJECTS when
     * the declared base type is Object. Everything else goes to needToWriteTypeId, so a null
     * value, being neither enum nor primitive, ends there and gets no id.
     */
    private boolean needToWriteTypeIdForScalar(final Object value, final JsonGenerator jgen) {
        final boolean isEnum = value == null ? false : JacksonUtils.isEnum(value.getClass());
        final boolean isPrimitive = value == null ? false : JacksonUtils.isPrimitive(value.getClass());
        return (isEnum && ((!jgen.getOutputContext().inRoot() && this.jsonNotationLevel.contains(JsonNotationLevel.ENUMS))
                || (jgen.getOutputContext().inRoot() && this.jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM))))
                || (!isEnum && isPrimitive && this.jsonNotationLevel.contains(JsonNotationLevel.PRIMITIVE_OBJECTS))
                || ((isEnum || isPrimitive)
                        && this.jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_PRIMITIVE_OBJECTS))
                                && getBaseType().getRawClass() == Object.class
                || (!isEnum && !isPrimitive && needToWriteTypeId(value, jgen));
    }

    /**
     * Fixes the inclusion to PROPERTY; open only changes the result for WRAPPER_OBJECT inclusion.
     */
    private boolean needToWriteTypeId(final Object value, final JsonGenerator jgen) {
        return needToWriteTypeId(value, jgen, this._idResolver, this.jsonNotationLevel, JsonTypeInfo.As.PROPERTY, true);
    }

    /**
     * The rules are checked in order and the first one that returns decides. Values that pass
     * every check without returning, for example a bean with neither COMPLEX_OBJECTS nor
     * POLYMORPHIC_OBJECTS set, get no id.
     */
    static boolean needToWriteTypeId(final Object value, final JsonGenerator jgen, final TypeIdResolver idResolver,
            final EnumSet<JsonNotationLevel> jsonNotationLevel, final JsonTypeInfo.As as, final boolean open) {

        if (value == null) {
            return false;
        }

        // Old fabric style always writes the type id for Date and SQL Timestamp
        if (jsonNotationLevel.contains(JsonNotationLevel.OLD_FABRIC_STYLE_DATE_AND_SQLTIMESTAMP)
                && as == JsonTypeInfo.As.PROPERTY
                && (value.getClass() == Date.class || value.getClass() == Timestamp.class)) {
            return true;
        }

        // Primitive wrappers and byte arrays
        if (JacksonUtils.isPrimitive(value.getClass()) || value.getClass() == byte[].class) {
            // PRIMITIVE_OBJECTS forces the id. Otherwise an Object base type defers to
            // POLYMORPHIC_PRIMITIVE_OBJECTS, and any other base type lets the value fall through
            // to the checks below.
            if (jsonNotationLevel.contains(JsonNotationLevel.PRIMITIVE_OBJECTS)) {
                return true;
            }
            if (getBaseType(idResolver).getRawClass() == Object.class) {
                return jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_PRIMITIVE_OBJECTS);
            }
        }

        if (JacksonUtils.isEnum(value.getClass())) {
            // With PROPERTY inclusion or an opening wrapper, the value's own object is the current
            // context, so a parent in the root means a top-level enum. A closing wrapper sits one
            // level deeper, so its grandparent is checked instead.
            if ((as == JsonTypeInfo.As.PROPERTY || (as == JsonTypeInfo.As.WRAPPER_OBJECT && open))
                    && jgen.getOutputContext().getParent() != null
                    && jgen.getOutputContext().getParent().inRoot()) {
                return jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM);
            } else if (as == JsonTypeInfo.As.WRAPPER_OBJECT && !open
                    && jgen.getOutputContext().getParent() != null
                    && jgen.getOutputContext().getParent().getParent() != null
                    && jgen.getOutputContext().getParent().getParent().inRoot()) {
                return jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM);
            }
            // Enums away from the root get an id when the base type is Object under
            // POLYMORPHIC_PRIMITIVE_OBJECTS, or whenever ENUMS is set.
            return (getBaseType(idResolver).getRawClass() == Object.class
                    && jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_PRIMITIVE_OBJECTS))
                    || jsonNotationLevel.contains(JsonNotationLevel.ENUMS);
        }

        // A root wrapper generator records the root context. A value whose context, or whose
        // parent context, is that root is the top element and follows ROOT_ELEMENT alone.
        if (jgen instanceof JsonGeneratorRootWrapper
                && (((JsonGeneratorRootWrapper) jgen).getRootContext() == jgen.getOutputContext()
                        || ((JsonGeneratorRootWrapper) jgen).getRootContext() == jgen.getOutputContext().getParent())) {
            return jsonNotationLevel.contains(JsonNotationLevel.ROOT_ELEMENT);
        }

        // Without the root wrapper, a wrapper object at the root that is not in an array, or a
        // property-typed value in the root context, is also treated as the top element.
        if (as == JsonTypeInfo.As.WRAPPER_OBJECT && !jgen.getOutputContext().inArray()
                && (jgen.getOutputContext() == null || jgen.getOutputContext().inRoot())) {
            return jsonNotationLevel.contains(JsonNotationLevel.ROOT_ELEMENT);
        } else if (as == JsonTypeInfo.As.PROPERTY && jgen.getOutputContext().inRoot()) {
            return jsonNotationLevel.contains(JsonNotationLevel.ROOT_ELEMENT);
        }
        if (jsonNotationLevel.contains(JsonNotationLevel.COMPLEX_OBJECTS)) {
            return true;
        }
        // The exact runtime class is compared with the base type, not assignability. With base
        // type Shape, a Circle value gets an id and a Shape value does not.
        if (jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_OBJECTS)
                && ((SemanticTypeIdResolver) idResolver).getBaseType().getRawClass() != value.getClass()) {
            return true;
        }

        return false;
    }

    private JavaType getBaseType() {
        return getBaseType(this._idResolver);
    }

    /**
     * The resolver must be a SemanticTypeIdResolver; any other resolver makes the cast throw
     * ClassCastException.
     */
    static JavaType getBaseType(final TypeIdResolver idResolver) {
        return ((SemanticTypeIdResolver) idResolver).getBaseType();
    }

    @Override
    public WritableTypeId writeTypePrefix(final JsonGenerator g, WritableTypeId typeId) throws IOException {
        // Scalars, byte arrays and strings are wrapped as {[typePropertyName]:[typeId], value:[value]}
        final Object value = typeId.forValue;
        // Byte arrays and string-shaped values take this branch even when isScalar does not accept
        // them.
        if (JacksonUtils.isScalar(value) || (value != null && value.getClass() == byte[].class)
                || typeId.valueShape == JsonToken.VALUE_STRING) {
            if (needToWriteTypeIdForScalar(value, g)) {
                // The suffix reads this marker rather than recomputing the decision.
                typeId.extra = 201; // set flag for suffix method
                // Switching the shape to START_OBJECT makes the inherited prefix open an object
                // and write the type property. After the "value" key, the value and the suffix, an
                // Integer 5 becomes {"<property>":"<id>","value":5}.
                typeId.valueShape = JsonToken.START_OBJECT;
                typeId = super.writeTypePrefix(g, typeId);
                g.writeFieldName("value");
            }
        } else if (typeId.valueShape == JsonToken.START_ARRAY) {
            // Arrays never carry a type id here; only the bracket is written, and the suffix
            // closes it.
            g.writeStartArray();
        } else if (needToWriteTypeIdForScalar(value, g)) {
            typeId.extra = 201; // set flag for suffix method
            typeId = super.writeTypePrefix(g, typeId);
        } else if (typeId.valueShape == JsonToken.START_OBJECT) {
            // No id is needed, so the object is opened plainly to match the plain close in the
            // suffix; any other shape writes nothing.
            g.writeStartObject();
        }
        return typeId;
    }

    @Override
    public WritableTypeId writeTypeSuffix(final JsonGenerator g, WritableTypeId typeId) throws IOException {

        final Object value = typeId.forValue;
        // Only the scalar test is repeated here, so the marker alone decides whether an object
        // opened for a scalar is closed.
        if (JacksonUtils.isScalar(value)) {
            if (typeId.extra instanceof Integer && (Integer) typeId.extra == 201) {
                g.writeEndObject();
            }
        } else if (typeId.valueShape == JsonToken.START_ARRAY) { // end array
            g.writeEndArray();
        } else if (typeId.extra instanceof Integer && (Integer) typeId.extra == 201) {
            // The inherited suffix closes the object that was opened together with the type
            // property.
            typeId = super.writeTypeSuffix(g, typeId);
        } else if (typeId.valueShape == JsonToken.START_OBJECT) { // end object
            g.writeEndObject();
        }
        return typeId;
    }

}
