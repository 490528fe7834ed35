/*
 * Reads values whose type id is written as a wrapper object {"<id>": ...}, choosing from the parse
 * position and the JsonNotationLevel flags whether a wrapper is expected. deserializeTypedFromAny
 * and deserializeTypedFromObject test the same position condition with opposite outcomes. A call
 * to either one therefore sends the top element of a plain, non-array stream to the root path and
 * every other value to the nested path, handing off at most once. Each path and the array path end
 * in deserializeWithTypeId, which uses the base type's id when none was read. Deserializers are
 * looked up by id in the inherited cache, and a bean entry is dropped when the resolver's class
 * loader now returns a different class for it.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.JsonParserDelegate;
import com.fasterxml.jackson.core.util.JsonParserSequence;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.deser.std.EnumDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.TypeDeserializerBase;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;

class AsTopElementDeserializer extends TypeDeserializerBase {

    /**
     * Flags that decide which positions expect a wrapper or a boxed "value" field; they are passed
     * unchanged to each per-property copy.
     */
    private final EnumSet<JsonNotationLevel> jsonNotationLevel;

    public AsTopElementDeserializer(final JavaType bt, final TypeIdResolver idRes, final String typePropertyName,
            final boolean typeIdVisible, final Class<?> defaultImpl, final EnumSet<JsonNotationLevel> jsonNotationLevel) {
        super(bt, idRes, typePropertyName, typeIdVisible, null);
        this.jsonNotationLevel = jsonNotationLevel;
    }

    protected AsTopElementDeserializer(final AsTopElementDeserializer src, final BeanProperty property,
            final EnumSet<JsonNotationLevel> jsonNotationLevel) {
        super(src, property);
        this.jsonNotationLevel = jsonNotationLevel;
    }

    @Override
    public TypeDeserializer forProperty(final BeanProperty prop) {
        // Keeps this instance for the same property; otherwise makes a copy bound to the new
        // property with the same flags.
        return prop == this._property ? this : new AsTopElementDeserializer(this, prop, this.jsonNotationLevel);
    }

    @Override
    public JsonTypeInfo.As getTypeInclusion() {
        return JsonTypeInfo.As.WRAPPER_OBJECT;
    }

    @Override
    public Object deserializeTypedFromObject(JsonParser jp, final DeserializationContext ctxt) throws IOException {

        // top level elements are handled by deserializeTypedFromAny
        final boolean inTree = jp instanceof JsonParserDelegate;
        final boolean inArray = jp.getParsingContext().inArray();
        final boolean inRoot = jp.getParsingContext().inRoot();
        // Once the current token is a START_OBJECT, the parser's context is already that object's
        // context. The top-level object therefore appears as a context whose parent is the root.
        // Delegating parsers and array elements never take the root path.
        if (!inTree && !inArray && (inRoot || (jp.getParsingContext().getParent() != null
                && jp.getParsingContext().getParent().inRoot()))) {
            return deserializeTypedFromAny(jp, ctxt);
        }

        // A nested object can carry a wrapper only when one of these four flags is set; otherwise
        // it is read directly as the base type.
        if (jp.getCurrentToken() == JsonToken.START_OBJECT
                && (this.jsonNotationLevel.contains(JsonNotationLevel.COMPLEX_OBJECTS)
                        || this.jsonNotationLevel.contains(JsonNotationLevel.POLYMORPHIC_OBJECTS)
                        || this.jsonNotationLevel.contains(JsonNotationLevel.ENUMS) || this.jsonNotationLevel
                                .contains(JsonNotationLevel.POLYMORPHIC_MAPS_AND_COLLECTIONS))) {

            // The first key of the object is a candidate type id; an empty object yields
            // END_OBJECT instead.
            JsonToken token = jp.nextToken();
            if (token != JsonToken.FIELD_NAME && token != JsonToken.END_OBJECT) {
                throw ctxt.wrongTokenException(jp, JsonToken.FIELD_NAME,
                        "need filed name or object end after object start");
            }

            TokenBuffer tb = null;
            if (token == JsonToken.FIELD_NAME) {

                String fieldName = jp.getCurrentName();
                // A key counts as a type id only when its value is itself an object, as in
                // {"T":{"x":1}}. A key with a scalar or array value is treated as an ordinary
                // property of the base type.
                if (jp.nextToken() == JsonToken.START_OBJECT) {
                    try {
                        // An unknown id or any other exception in this block is caught below, and
                        // the object is then reread as the base type instead of failing.
                        final JsonDeserializer<Object> deser = findDeserializerInternal(ctxt, fieldName);
                        jp.nextToken(); // skip the first START_OBJECT token
                        Object object = null;
                        // primitives should be un-wrapped
                        if (deser.handledType() == byte[].class || JacksonUtils.isPrimitive(deser.handledType())
                                || JacksonUtils.isEnum(deser.handledType())) {
                            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                jp.nextToken();
                            }
                        }
                        // An empty body under the id "object" yields a bare Object without calling
                        // the deserializer.
                        if (jp.getCurrentToken() == JsonToken.END_OBJECT && "object".equals(fieldName)) {
                            // handle typed objects for objects
                            //
                            // {
                            // "object": {
                            // }
                            // }
                            //
                            object = new Object();
                        } else {
                            object = deser.deserialize(jp, ctxt);
                        }
                        // A bean deserializer stops on the inner END_OBJECT, while an unboxed
                        // scalar leaves the parser on its value, so this step brings both cases to
                        // the inner END_OBJECT. The following step lands on the wrapper's
                        // END_OBJECT, the value's last token. For {"T":{"value":5}} the parser
                        // moves from 5 to the inner } and then to the outer }.
                        if (jp.getCurrentToken() != JsonToken.END_OBJECT) {
                            jp.nextToken();
                        }
                        jp.nextToken();
                        return object;
                    } catch (final Exception e) {
                        // unwrap the object
                        tb = new TokenBuffer(null, false);
                        tb.writeFieldName(fieldName);
                    }
                } else {
                    // unwrap the object
                    tb = new TokenBuffer(null, false);
                    tb.writeFieldName(fieldName);
                }
            } else {
                // unwrap the object
                tb = new TokenBuffer(null, false);
            }
            if (tb != null) {
                // The buffered tokens are replayed ahead of the rest of the stream, and the
                // nextToken places the parser on the first buffered token. The base type's
                // deserializer then reads the key as its first property, so {"name":"x"} is seen
                // as the FIELD_NAME name followed by "x".
                tb.copyCurrentEvent(jp);
                jp = JsonParserSequence.createFlattened(tb.asParser(jp), jp);
                jp.nextToken();
            }
        }
        // Reached with the original parser when no wrapper applies, or with the replaying parser
        // after an unwrap; in both cases the base type's id is used.
        return deserializeWithTypeId(jp, ctxt, null);
    }

    @Override
    public Object deserializeTypedFromArray(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        // Records whether an array opened here before reading, because only then is a closing
        // END_ARRAY required after the value.
        final boolean hadStartArray = jp.isExpectedStartArrayToken();
        final Object value = deserializeWithTypeId(jp, ctxt, null);
        if (hadStartArray && jp.getCurrentToken() != JsonToken.END_ARRAY) {
            throw ctxt.wrongTokenException(jp, JsonToken.END_ARRAY,
                    "expected closing END_ARRAY after type information and deserialized value");
        }
        return value;
    }

    @Override
    public Object deserializeTypedFromScalar(final JsonParser jp, final DeserializationContext ctxt) throws IOException {

        // Primitives typically referenced by field names
        Class<?> clazz = Object.class;
        // Without a base type, the checks below treat the declared type as Object, which accepts
        // both the primitive and the enum forms.
        if (_baseType != null) {
            clazz = _baseType.getRawClass();
        }

        // A boxed form is required when PRIMITIVE_OBJECTS covers a primitive or Object type. It is
        // also required when the type is an enum or Object and either ENUMS applies below the root
        // or ROOT_ENUM applies at the root. The root test reads the context's parser, not jp.
        if ((this.jsonNotationLevel.contains(JsonNotationLevel.PRIMITIVE_OBJECTS)
                && (JacksonUtils.isPrimitive(clazz) || clazz == Object.class)) ||
        // Enums could be only referenced by field names
                ((this.jsonNotationLevel.contains(JsonNotationLevel.ENUMS) && !ctxt.getParser().getParsingContext().inRoot())
                        || (this.jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM)
                                && (ctxt.getParser().getParsingContext().inRoot() || (ctxt.getParser()
                                        .getParsingContext().getParent() != null
                                        && ctxt.getParser().currentToken() == JsonToken.START_OBJECT
                                        && ctxt.getParser().getParsingContext().getParent().inRoot()))))
                        && (JacksonUtils.isEnum(clazz) || clazz == Object.class)) {

            // When the boxed form is required, a bare scalar is rejected rather than read
            // directly.
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                throw ctxt.wrongTokenException(jp, JsonToken.START_OBJECT,
                        "need JSON Object to contain As.WRAPPER_OBJECT type information for class " + baseTypeName());
            }
            if (jp.nextToken() != JsonToken.FIELD_NAME) {
                throw ctxt.wrongTokenException(jp, JsonToken.FIELD_NAME,
                        "need JSON String that contains type id (for subtype of " + baseTypeName() + ")");
            }
            // The expected layout is {"T":{"<key>":v}}; for the inner key only the token type is
            // checked, not its text.
            final String typeId = jp.getText();
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw ctxt.wrongTokenException(jp, JsonToken.START_OBJECT, "need start object for primitive value");
            }
            if (jp.nextToken() != JsonToken.FIELD_NAME) {
                throw ctxt.wrongTokenException(jp, JsonToken.START_OBJECT, "need value field for primitive value");
            }
            // Moves onto v.
            jp.nextToken(); // skip field name
            final JsonDeserializer<Object> deser = findDeserializerInternal(ctxt, typeId);
            final Object object = deser.deserialize(jp, ctxt);
            // Moves from v to the inner END_OBJECT and then to the outer one, leaving the parser
            // on the wrapper's last token.
            jp.nextToken(); // value
            jp.nextToken(); // end object
            return object;
        }

        // Without a required box, the scalar is read directly by the base type's deserializer.
        return findDeserializerInternal(ctxt, this._idResolver.idFromBaseType()).deserialize(jp, ctxt);
    }

    /**
     * Pointed by top element and nested element under top level array. Assuming that there is encoded object and type
     * id and remains the same in the nested structure.
     */
    @Override
    public Object deserializeTypedFromAny(final JsonParser jp, final DeserializationContext ctxt) throws IOException {

        // non top level elements are handled by deserializeTypedFromObject
        final boolean inTree = jp instanceof JsonParserDelegate;
        final boolean inArray = jp.getParsingContext().inArray();
        final boolean inRoot = jp.getParsingContext().inRoot();
        // Exact negation of the test in deserializeTypedFromObject, so nested values sent there
        // never come back here.
        if (inTree || inArray || !(inRoot || (jp.getParsingContext().getParent() != null
                && jp.getParsingContext().getParent().inRoot()))) {
            return deserializeTypedFromObject(jp, ctxt);
        }
        String typeId = null;
        // With either root flag, the root object is {"T": value}: its first key is read as the id
        // and the parser moves onto the value. Without these flags, the current token goes to the
        // base type's deserializer with no id read.
        if (this.jsonNotationLevel.contains(JsonNotationLevel.ROOT_ELEMENT)
                || this.jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM)) {
            if (jp.nextToken() != JsonToken.FIELD_NAME) {
                throw ctxt.wrongTokenException(jp, JsonToken.FIELD_NAME,
                        "need JSON String that contains type id (for subtype of " + baseTypeName() + ")");
            }
            typeId = jp.getText();
            jp.nextToken();
        }
        final Object object = deserializeWithTypeId(jp, ctxt, typeId);
        // After a wrapped root value this advances from the value's end onto the wrapper's
        // END_OBJECT.
        jp.nextToken(); // value
        return object;
    }

    private Object deserializeWithTypeId(final JsonParser jp, final DeserializationContext ctxt, String typeId)
            throws IOException {
        // A null id means none was read, so the base type's id is used.
        if (typeId == null) {
            typeId = this._idResolver.idFromBaseType();
        }
        final JsonDeserializer<Object> deser = findDeserializerInternal(ctxt, typeId);

        // Under ROOT_ENUM, enum deserializers always get the boxed {"value":"..."} reading,
        // whatever the value's position.
        if (deser instanceof EnumDeserializer && this.jsonNotationLevel.contains(JsonNotationLevel.ROOT_ENUM)) {
            return deserializerEnum(jp, deser, ctxt);
        }
        // Same empty-body rule as in the nested path: {"object":{}} yields a bare Object.
        if (jp.getCurrentToken() == JsonToken.END_OBJECT && "object".equals(typeId)) {
            return new Object();
        }
        return deser.deserialize(jp, ctxt);
    }

    /**
     * Expects the parser on the box's START_OBJECT or already on its first key. For
     * {"value":"RED"} it checks the key, moves onto "RED", deserializes it and ends on the closing
     * END_OBJECT. Any other key, or a value that is not a string, is an error.
     */
    private Object deserializerEnum(final JsonParser jp, final JsonDeserializer deser, final DeserializationContext ctxt)
            throws IOException {
        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
            jp.nextToken();
        }
        if (jp.getCurrentToken() != JsonToken.FIELD_NAME || !"value".equals(jp.getText())) {
            throw ctxt.wrongTokenException(jp, JsonToken.FIELD_NAME, "expected value field for wrapped enum");
        }
        jp.nextToken(); // "value"
        if (jp.getCurrentToken() != JsonToken.VALUE_STRING) {
            throw ctxt.wrongTokenException(jp, JsonToken.VALUE_STRING, "expected enum string value");
        }

        final Object object = deser.deserialize(jp, ctxt);
        jp.nextToken(); // END_OBJECT
        return object;
    }

    /**
     * Checks the cache first; a miss or an evicted entry falls back to the inherited lookup by id.
     */
    private JsonDeserializer<Object> findDeserializerInternal(final DeserializationContext ctxt, final String typeId) throws IOException {
        JsonDeserializer<Object> deserializer = findDeserializerInternalHelper(ctxt, typeId, this._deserializers, this._idResolver);
        if (deserializer == null) {
            deserializer = super._findDeserializer(ctxt, typeId);
        }
        return deserializer;
    }

    static JsonDeserializer<Object> findDeserializerInternalHelper(final DeserializationContext ctxt, final String typeId,
            final Map<String, JsonDeserializer<Object>> deserializers, final TypeIdResolver idResolver) throws IOException {

        JsonDeserializer deserializer;
        // The read and the possible removal happen under the map's monitor, so other code
        // synchronizing on the same map sees either the old entry or none.
        synchronized (deserializers) {
            JsonDeserializer<Object> deser = deserializers.get(typeId);

            // In case class loader has changed
            // drop the deserializer that was cached based on another
            // instance of the class loader
            if (deser instanceof BeanDeserializerBase) {
                // The cached class is compared by identity with the class the resolver's class
                // loader now returns for the same name. A different class, or a name that can no
                // longer be loaded, evicts the entry and returns null. Cached deserializers that
                // are not bean deserializers are never evicted here.
                JavaType valueType = ((BeanDeserializerBase) deser).getValueType();
                if (valueType != null && valueType.getRawClass() != null) {
                    Class<?> loadedClass = null;
                    try {
                        loadedClass = ((SemanticTypeIdResolver) idResolver).getClassLoader()
                                .loadClass(valueType.getRawClass().getName());
                    } catch (final ClassNotFoundException cnfe) {
                        // ignore
                    }
                    if (loadedClass != valueType.getRawClass()) {
                        deserializers.remove(typeId);
                        deser = null;
                    }
                }
            }
            deserializer = deser;
        }
        return deserializer;
    }
}
