/*
 * Writes a value's type id as a wrapper object keyed by the id, {"<id>": ...}, using the shared
 * rules with WRAPPER_OBJECT inclusion. Scalars, byte arrays and string-shaped values become
 * {"<id>":{"value":v}}. Objects are wrapped only when the rules ask for an id, and arrays are
 * never wrapped. For objects the suffix recomputes the decision with open set to false instead of
 * reading a marker, so the rules must give the same answer before and after the prefix opens the
 * wrapper.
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
import java.util.EnumSet;

/**
 * Serializes class type to JSON as wrapping object.
 */
class AsTopElementSerializer extends TypeSerializerBase {

    private final EnumSet<JsonNotationLevel> jsonNotationLevel;

    public AsTopElementSerializer(final TypeIdResolver idRes, final BeanProperty property,
            final EnumSet<JsonNotationLevel> jsonNotationLevel) {
        super(idRes, property);
        this.jsonNotationLevel = jsonNotationLevel;
    }

    @Override
    public AsTopElementSerializer forProperty(final BeanProperty prop) {
        return _property == prop ? this : new AsTopElementSerializer(_idResolver, prop, this.jsonNotationLevel);
    }

    @Override
    public JsonTypeInfo.As getTypeInclusion() {
        return JsonTypeInfo.As.WRAPPER_OBJECT;
    }

    /**
     * open says whether the wrapper is about to open (prefix) or is already open (suffix). This
     * shifts by one level the context that the shared rule inspects for a root enum.
     */
    private boolean needToWriteTypeId(final Object value, final JsonGenerator jgen, final boolean open) {
        return AsSemanticTypeSerializer.needToWriteTypeId(value, jgen, _idResolver, this.jsonNotationLevel,
                JsonTypeInfo.As.WRAPPER_OBJECT, open);
    }

    private boolean needToWriteTypeIdForScalar(final Object value, final JsonGenerator jgen, final boolean open) {
        // Enum constants declared with a body are instances of an anonymous subclass, so the
        // enclosing class is checked as well as the value's own class.
        final boolean isEnum = value == null ? false
                : (JacksonUtils.isEnum(value.getClass())
                        || (value.getClass().isAnonymousClass() && value.getClass().getEnclosingClass().isEnum()));
        final boolean isPrimitive = value == null ? false : JacksonUtils.isPrimitive(value.getClass());
        return (isEnum && ((!jgen.getOutputContext().inRoot() && this.jsonNotationLevel.contains(JsonNotationLevel.ENUMS))
                || (jgen.getOutputContext().inRoot() && this.jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM))))
                || (!isEnum && isPrimitive && this.jsonNotationLevel.contains(JsonNotationLevel.PRIMITIVE_OBJECTS))
                || ((isEnum || isPrimitive) && getBaseType().getRawClass() == Object.class
                        && this.jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_PRIMITIVE_OBJECTS))
                || (!isEnum && !isPrimitive && needToWriteTypeId(value, jgen, open));
    }

    private JavaType getBaseType() {
        return AsSemanticTypeSerializer.getBaseType(this._idResolver);
    }

    @Override
    public WritableTypeId writeTypePrefix(final JsonGenerator g, WritableTypeId typeId) throws IOException {
        // Scalars, byte arrays and strings are wrapped as {[typeId]: {value: [value]}}
        final Object value = typeId.forValue;
        if (JacksonUtils.isScalar(value) || (value != null && value.getClass() == byte[].class)
                || typeId.valueShape == JsonToken.VALUE_STRING) {
            if (needToWriteTypeIdForScalar(value, g, true)) {
                typeId.extra = 201; // set flag for suffix method
                // The START_OBJECT shape makes the inherited prefix write the outer object, the id
                // key and an inner object. With "value" added, an Integer 5 ends as
                // {"<id>":{"value":5}}.
                typeId.valueShape = JsonToken.START_OBJECT;
                typeId = super.writeTypePrefix(g, typeId);
                g.writeFieldName("value");
            }
        } else if (typeId.valueShape == JsonToken.START_ARRAY) {
            g.writeStartArray();
        } else if (needToWriteTypeIdForScalar(value, g, true)) {
            // No marker is set here; the suffix recomputes the decision instead.
            typeId = super.writeTypePrefix(g, typeId);
        } else if (typeId.valueShape == JsonToken.START_OBJECT) {
            g.writeStartObject();
        }

        return typeId;
    }

    @Override
    public WritableTypeId writeTypeSuffix(final JsonGenerator g, WritableTypeId typeId) throws IOException {
        final Object value = typeId.forValue;
        if (JacksonUtils.isScalar(value)) {
            if (typeId.extra instanceof Integer && (Integer) typeId.extra == 201) {
                // The two closes match the inner object and the wrapper opened by the prefix.
                g.writeEndObject();
                g.writeEndObject();
            }
        } else if (typeId.valueShape == JsonToken.START_ARRAY) { // end array
            g.writeEndArray();
        } else if (needToWriteTypeIdForScalar(value, g, false)) {
            typeId = super.writeTypeSuffix(g, typeId);
        } else if (typeId.valueShape == JsonToken.START_OBJECT) { // end object
            g.writeEndObject();
            // A wrapper recorded as written needs a second close after the object's own.
            if (typeId.wrapperWritten) {
                g.writeEndObject();
            }
        }
        return typeId;
    }
}
