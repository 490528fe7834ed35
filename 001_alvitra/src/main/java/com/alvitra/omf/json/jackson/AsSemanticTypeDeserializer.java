package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.JsonParserSequence;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.AsPropertyTypeDeserializer;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Reads what AsSemanticTypeSerializer writes: objects carry the type id as the "@type" property,
 * scalars, enums and byte arrays are wrapped as {"@type": typeId, "value": value}, and arrays
 * carry no type id. The notation levels decide only what is written; whatever carries a type id is
 * read by it.
 */
class AsSemanticTypeDeserializer extends AsPropertyTypeDeserializer {

    public AsSemanticTypeDeserializer(final JavaType bt, final TypeIdResolver idRes, final String typePropertyName,
            final boolean typeIdVisible, final JavaType defaultImpl, final EnumSet<JsonNotationLevel> jsonNotationLevel) {
        super(bt, idRes, typePropertyName, typeIdVisible, defaultImpl);
    }

    protected AsSemanticTypeDeserializer(final AsSemanticTypeDeserializer src, final BeanProperty property) {
        super(src, property);
    }

    @Override
    public TypeDeserializer forProperty(final BeanProperty prop) {
        return prop == this._property ? this : new AsSemanticTypeDeserializer(this, prop);
    }

    /**
     * Called with the parser on the type id. A scalar type reads its "value" field; every other
     * type is read by its deserializer from the fields that follow, old fabric style dates
     * included, which read their "value" and "tz" fields themselves.
     */
    @Override
    protected Object _deserializeTypedForId(JsonParser p, final DeserializationContext ctxt, final TokenBuffer tb,
            final String typeId) throws IOException {
        // In case the class loader has changed, a deserializer cached for another loader is dropped.
        JsonDeserializer<Object> deser = AsTopElementDeserializer.findDeserializerInternalHelper(ctxt, typeId,
                this._deserializers, this._idResolver);
        if (deser == null) {
            deser = _findDeserializer(ctxt, typeId);
        }
        final Class<?> handledType = deser.handledType();
        if (handledType == null || deser instanceof JsonDateTimeSerializers.AbstractOldFabricStyleDeserializer
                || !(handledType == byte[].class || JacksonUtils.isPrimitive(handledType) || JacksonUtils.isEnum(handledType))) {
            return super._deserializeTypedForId(p, ctxt, tb, typeId);
        }
        // Fields written before the type id are read again ahead of the rest.
        if (tb != null) {
            p = JsonParserSequence.createFlattened(false, tb.asParser(p), p);
        }
        Object value = null;
        JsonToken token = p.nextToken();
        while (token == JsonToken.FIELD_NAME) {
            final String fieldName = p.getCurrentName();
            p.nextToken();
            if ("value".equals(fieldName)) {
                value = p.currentToken() == JsonToken.VALUE_NULL ? null : deser.deserialize(p, ctxt);
            } else {
                p.skipChildren();
            }
            token = p.nextToken();
        }
        if (token != JsonToken.END_OBJECT) {
            throw ctxt.wrongTokenException(p, JsonToken.END_OBJECT, "expected end of the typed value of '" + typeId + "'");
        }
        return value;
    }

    /**
     * An array is read with the base type, or as a list where the base type is Object.
     */
    @Override
    public Object deserializeTypedFromArray(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        final JavaType type = this._baseType.isJavaLangObject()
                ? ctxt.getTypeFactory().constructCollectionType(ArrayList.class, Object.class) : this._baseType;
        return ctxt.findContextualValueDeserializer(type, this._property).deserialize(p, ctxt);
    }

    /**
     * A typed scalar is an object holding the type id; a bare scalar is read with the base type.
     */
    @Override
    public Object deserializeTypedFromScalar(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        if (p.hasToken(JsonToken.START_OBJECT) || p.hasToken(JsonToken.FIELD_NAME)) {
            return deserializeTypedFromObject(p, ctxt);
        }
        return ctxt.findContextualValueDeserializer(this._baseType, this._property).deserialize(p, ctxt);
    }

    @Override
    public Object deserializeTypedFromAny(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        if (p.isExpectedStartArrayToken()) {
            return deserializeTypedFromArray(p, ctxt);
        }
        return deserializeTypedFromObject(p, ctxt);
    }
}
