/*
 * Supplies Jackson serializers that ignore the value they are given and write a zero of a boxed
 * number type, so a null Byte, Short, Integer, Long, Float or Double comes out as 0 or 0.0. The
 * lookup method maps a class to a supplier and returns that supplier's serializer, or null for any
 * other class. For Byte, Short, Long and Float, a shared base class asks the provider's default
 * typer during resolve. If the provider has one, that base wraps the zero in a type-id prefix and
 * suffix. The Integer and Double serializers write the bare number with no type handling.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.type.SimpleType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 *  Serializers that write the 'zero' value of a boxed number type (Byte, Short, Integer,
 *  Long, Float, Double) in place of a null value.
 */
class JacksonBoxerDefaultNullSerializers {

    /**
     * Subclasses supply the zero in two forms: a Java value used only to build the type id, and
     * the JSON number actually written.
     */
    abstract static class AbstractBoxerDefaultSerializer<T>
        extends com.fasterxml.jackson.databind.ser.std.StdScalarSerializer
        implements com.fasterxml.jackson.databind.ser.ResolvableSerializer {

        /**
         * Stays null until resolve finds a default typer; while null, serialize writes the bare
         * zero.
         */
        private TypeSerializer typeSerializer = null;
        private SimpleType type;

        protected AbstractBoxerDefaultSerializer(Class clazz) {
            super(clazz);
            // The boxed class as a Jackson type, passed both to getDefaultTyper and to
            // buildTypeSerializer in resolve.
            type = SimpleType.construct(clazz);
        }

        // Wraps the default value in type information when default typing is enabled
        @Override
        public void serialize(Object o, JsonGenerator jgen, SerializerProvider v)
            throws IOException, JsonGenerationException {
            if (typeSerializer != null) {
                final T value = getDefaultValue();
                // The type id is built from the zero returned by getDefaultValue rather than from
                // o, which is null here, so it still names the boxed class.
                final WritableTypeId typeId = typeSerializer.typeId(value, JsonToken.START_OBJECT);
                // The number must sit between writeTypePrefix and writeTypeSuffix, which closes
                // whatever structure the prefix opened.
                typeSerializer.writeTypePrefix(jgen, typeId);
                writeDefaultValue(jgen);
                typeSerializer.writeTypeSuffix(jgen, typeId);
            } else {
                writeDefaultValue(jgen);
            }
        }

        @Override
        public void resolve(SerializerProvider provider) throws JsonMappingException {
            // A null result means default typing does not apply to this type, and typeSerializer
            // keeps its null value.
            TypeResolverBuilder<?> tb = provider.getConfig().getDefaultTyper(type);
            if (tb != null) {
                // The property argument is null because the serializer is resolved for the type
                // rather than for one bean property.
                typeSerializer = tb.buildTypeSerializer(provider.getConfig(), type, null);
            }
        }

        protected abstract T getDefaultValue();

        protected abstract void writeDefaultValue(JsonGenerator jgen) throws IOException;
    }

    static class ByteBoxerDefaultSerializer
            extends AbstractBoxerDefaultSerializer {

        final static ByteBoxerDefaultSerializer instance = new ByteBoxerDefaultSerializer();

        protected ByteBoxerDefaultSerializer() {
            super(Byte.class);
        }

        protected Object getDefaultValue() { return (byte)0; }

        protected void writeDefaultValue(JsonGenerator jgen) throws IOException {
            // The int overload writes the zero as a plain integer token.
            jgen.writeNumber(0);
        }
    }

    static class ShortBoxerDefaultSerializer
            extends AbstractBoxerDefaultSerializer {

        final static ShortBoxerDefaultSerializer instance = new ShortBoxerDefaultSerializer();

        protected ShortBoxerDefaultSerializer() {
            super(Short.class);
        }

        protected Object getDefaultValue() { return (short)0; }

        protected void writeDefaultValue(JsonGenerator jgen) throws IOException {
            // The short overload writes the same JSON text, 0, as the int overload.
            jgen.writeNumber((short)0);
        }
    }

    static class IntegerBoxerDefaultSerializer
            extends com.fasterxml.jackson.databind.ser.std.StdScalarSerializer {

        final static IntegerBoxerDefaultSerializer instance = new IntegerBoxerDefaultSerializer();

        protected IntegerBoxerDefaultSerializer() {
            super(Integer.class);
        }

        @Override
        public void serialize(Object o, JsonGenerator jgen, SerializerProvider v)
            throws IOException, JsonGenerationException {
            // o is ignored, and no type prefix is written even when default typing is on.
            jgen.writeNumber(0);
        }
    }

    static class LongBoxerDefaultSerializer
            extends AbstractBoxerDefaultSerializer {

        final static LongBoxerDefaultSerializer instance = new LongBoxerDefaultSerializer();

        protected LongBoxerDefaultSerializer() {
            super(Long.class);
        }

        protected Object getDefaultValue() { return 0L; }

        protected void writeDefaultValue(JsonGenerator jgen) throws IOException {
            jgen.writeNumber(0L);
        }
    }

    static class FloatBoxerDefaultSerializer
            extends AbstractBoxerDefaultSerializer {

        final static FloatBoxerDefaultSerializer instance = new FloatBoxerDefaultSerializer();

        protected FloatBoxerDefaultSerializer() {
            super(Float.class);
        }

        protected Object getDefaultValue() { return 0.0f; }

        protected void writeDefaultValue(JsonGenerator jgen) throws IOException {
            // The float overload writes the zero as a floating-point number, e.g. 0.0 rather than
            // 0.
            jgen.writeNumber(0.0f);
        }
    }

    static class DoubleBoxerDefaultSerializer
            extends com.fasterxml.jackson.databind.ser.std.StdScalarSerializer {

        final static DoubleBoxerDefaultSerializer instance = new DoubleBoxerDefaultSerializer();

        protected DoubleBoxerDefaultSerializer() {
            super(Double.class);
        }

        @Override
        public void serialize(Object o, JsonGenerator jgen, SerializerProvider v)
            throws IOException, JsonGenerationException {
            // As with Integer, the value is written bare, without any type id.
            jgen.writeNumber(0.0);
        }
    }

    /**
     * Keys are the boxed classes; each supplier yields the serializer for that class.
     */
    private static final Map<Class<?>, Supplier<JsonSerializer>> nullBoxerDefaults = new HashMap<>();
    static {
        // Byte, Short, Long and Float get a new instance on every lookup, so each serializer keeps
        // its own typeSerializer set by resolve.
        nullBoxerDefaults.put(Byte.class, () -> new ByteBoxerDefaultSerializer());
        nullBoxerDefaults.put(Short.class, () -> new ShortBoxerDefaultSerializer());
        // Integer and Double hold no per-instance state, so one shared instance is returned.
        nullBoxerDefaults.put(Integer.class, () -> IntegerBoxerDefaultSerializer.instance);
        nullBoxerDefaults.put(Long.class, () -> new LongBoxerDefaultSerializer());
        nullBoxerDefaults.put(Float.class, () -> new FloatBoxerDefaultSerializer());
        nullBoxerDefaults.put(Double.class, () -> DoubleBoxerDefaultSerializer.instance);
    }

    public static JsonSerializer lookup(Class<?> clazz) {
        // An unmapped class such as String.class falls back to a supplier that returns null, so
        // the caller gets null instead of an exception.
        return nullBoxerDefaults.getOrDefault(clazz, () -> null).get();
    }
}
