/*
 * Turns objects into JSON text and back through one Jackson ObjectMapper, reading and writing
 * objects by their fields and writing type ids chosen by the notation and notation levels.
 * Builders collect the settings, the constructor copies them, and createMapper builds the mapper
 * that every serialize and deserialize call uses; setClassLoader builds a new one, and copies made
 * by withPrettyPrint share it. The variants that take a type name look up the semantic type, load
 * its class through this serializer's class loader and check the object against it with
 * checkSemanticTypeMatch. Read and write failures become JSONSerializerException with code 3019
 * and 3018, and a class that cannot be loaded gives 3025.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.json.JSONSerializerException;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.AbstractSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.network.Address;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * The JSON serializer: a Jackson mapper that reads and writes the fields of objects and names
 * their types by semantic type, in the notation and at the notation levels it is built with.
 */
public class JSONSerializer extends AbstractSerializer implements TextSerializer {

    /**
     * The settings of a serializer. Each setter returns the builder itself, typed as T.
     */
    public interface JsonSerializerBuilder<T extends JsonSerializerBuilder<T>> {

        T setName(String name);

        String getName();

        T setAliasManager(ObjectMediationAliasManager aliasManager);

        T setJsonNotation(JsonNotation jsonNotation);

        /**
         * Replaces the current levels with a copy of the given set.
         */
        T setJsonNotationLevel(EnumSet<JsonNotationLevel> jsonNotationLevel);

        /**
         * Replaces the current levels; with no arguments the set ends up empty.
         */
        T setJsonNotationLevel(JsonNotationLevel... jsonNotationLevel);

        /**
         * Adds to the current set, so after the defaults the set holds NONE as well as the new
         * level.
         */
        T addJsonNotationLevel(JsonNotationLevel jsonNotationLevel);

        T setPrettyPrint(boolean prettyPrint);

        /**
         * Null fields are left out of the output instead of being written as null.
         */
        T setSkipNulls(boolean skipNulls);

        /**
         * Modules added here are registered after the serializer's own, so their serializers win.
         */
        T addModule(Module module);

        JSONSerializer build();
    }

    /**
     * Self-typed so that chained setters return the concrete builder; holds the defaults, a name
     * of "json", TYPE notation, the single level NONE, no pretty printing and no skipping of
     * nulls.
     */
    public abstract static class AbstractJsonSerializerBuilder<T extends JsonSerializerBuilder<T>> implements JsonSerializerBuilder<T> {

        private String name = "json";
        private ObjectMediationAliasManager aliasManager;
        /**
         * Has no setter; only builder(JSONSerializer) fills it, and while it stays null the
         * constructor keeps the loader the superclass starts with.
         */
        private ClassLoader classLoader;
        private JsonNotation jsonNotation = JsonNotation.TYPE;
        /**
         * A mutable set owned by the builder, because addJsonNotationLevel adds to it in place.
         */
        private EnumSet<JsonNotationLevel> jsonNotationLevel = EnumSet.of(JsonNotationLevel.NONE);
        private boolean prettyPrint = false;
        private boolean skipNulls = false;
        private List<Module> modules = new ArrayList<>();

        /**
         * The unchecked cast holds as long as each subclass passes itself as T, as
         * JsonSerializerBuilderImpl does.
         */
        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        @Override
        public T setName(String name) {
            this.name = name;
            return self();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public T setAliasManager(ObjectMediationAliasManager aliasManager) {
            this.aliasManager = aliasManager;
            return self();
        }

        @Override
        public T setJsonNotation(JsonNotation jsonNotation) {
            this.jsonNotation = jsonNotation;
            return self();
        }

        @Override
        public T setJsonNotationLevel(EnumSet<JsonNotationLevel> jsonNotationLevel) {
            // Copying keeps later changes to the caller's set out of the builder.
            this.jsonNotationLevel = EnumSet.copyOf(jsonNotationLevel);
            return self();
        }

        @Override
        public T setJsonNotationLevel(JsonNotationLevel... jsonNotationLevel) {
            // EnumSet.noneOf then addAll, because EnumSet.copyOf cannot take an empty collection
            // that is not an EnumSet; a null element throws NullPointerException.
            this.jsonNotationLevel = EnumSet.noneOf(JsonNotationLevel.class);
            this.jsonNotationLevel.addAll(Arrays.asList(jsonNotationLevel));
            return self();
        }

        @Override
        public T addJsonNotationLevel(JsonNotationLevel jsonNotationLevel) {
            this.jsonNotationLevel.add(jsonNotationLevel);
            return self();
        }

        @Override
        public T setPrettyPrint(boolean prettyPrint) {
            this.prettyPrint = prettyPrint;
            return self();
        }

        @Override
        public T setSkipNulls(boolean skipNulls) {
            this.skipNulls = skipNulls;
            return self();
        }

        @Override
        public T addModule(Module module) {
            // Kept in insertion order, which is the order createMapper registers them after the
            // built-in module.
            this.modules.add(module);
            return self();
        }

        @Override
        public JSONSerializer build() {
            // Can be called more than once; the constructor copies the levels and modules, so each
            // serializer keeps the settings it was built with.
            return new JSONSerializer(this);
        }
    }

    /**
     * Binds T to itself so that every setter returns this class.
     */
    public static class JsonSerializerBuilderImpl extends AbstractJsonSerializerBuilder<JsonSerializerBuilderImpl> {
    }

    /**
     * A builder with TYPE notation and no type information.
     */
    public static JsonSerializerBuilderImpl builder() {
        return new JsonSerializerBuilderImpl();
    }

    /**
     * A builder with all the settings of a serializer, its class loader included.
     */
    public static JsonSerializerBuilderImpl builder(JSONSerializer serializer) {
        JsonSerializerBuilderImpl builder = new JsonSerializerBuilderImpl()
                .setName(serializer.name)
                .setAliasManager(serializer.aliasManager)
                .setJsonNotation(serializer.jsonNotation)
                .setJsonNotationLevel(serializer.jsonNotationLevel)
                .setPrettyPrint(serializer.prettyPrint)
                .setSkipNulls(serializer.skipNulls);
        // The upcast is needed because private fields of the abstract builder are not reachable
        // through an expression of the subclass type, and classLoader and modules have no setters.
        AbstractJsonSerializerBuilder<?> settings = builder;
        // The current loader is taken, including one set later through setClassLoader, so the copy
        // resolves classes the same way.
        settings.classLoader = serializer.getClassLoader();
        // The same module instances are registered again in the mapper of the new serializer.
        settings.modules.addAll(serializer.modules);
        return builder;
    }

    /**
     * The JSON serializer of the current fabric context, or the factory's default one outside a
     * context.
     */
    public static JSONSerializer getContextJsonSerializer() {
        FabricContext context = AbstractFabricContextFactory.getContext();
        // Falls back to the factory's default serializer when no fabric context is active.
        return context != null ? context.getJSONSerializer() : JSONSerializerFactory.getInstance().getDefaultSerializer();
    }

    /**
     * True when a text is no JSON value, such as hello: neither an object, an array, a quoted
     * string, a number nor one of true, false and null.
     */
    public static boolean isUnquotedString(String text) {
        // Null is not counted as unquoted.
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        // A blank text counts as unquoted.
        if (trimmed.isEmpty()) {
            return true;
        }
        char first = trimmed.charAt(0);
        // Only the first character is looked at for objects, arrays and strings, so "{abc" returns
        // false; the literals must match in lower case, so "True" goes on to the number test,
        // fails it and returns true.
        if (first == '{' || first == '[' || first == '"' ||
                trimmed.equals("true") || trimmed.equals("false") || trimmed.equals("null")) {
            return false;
        }
        try {
            // BigDecimal also takes forms such as "1e5", "+3" and ".5", and these return false;
            // "NaN" throws and returns true.
            new BigDecimal(trimmed);
            return false;
        } catch (NumberFormatException exception) {
            return true;
        }
    }

    private final String name;
    private final JsonNotation jsonNotation;
    private final EnumSet<JsonNotationLevel> jsonNotationLevel;
    private final boolean prettyPrint;
    private final boolean skipNulls;
    private final List<Module> modules;
    /**
     * Not final, because setClassLoader replaces it; transient, so it is left out of Java
     * serialization.
     */
    private transient ObjectMapper mapper;

    protected JSONSerializer(AbstractJsonSerializerBuilder<?> builder) {
        super(builder.aliasManager);
        this.name = builder.name;
        this.jsonNotation = builder.jsonNotation;
        // Copies of the levels and modules keep later builder changes from reaching this
        // serializer.
        this.jsonNotationLevel = EnumSet.copyOf(builder.jsonNotationLevel);
        this.prettyPrint = builder.prettyPrint;
        this.skipNulls = builder.skipNulls;
        this.modules = new ArrayList<>(builder.modules);
        // Set before createMapper runs, because the mapper takes the loader from getClassLoader.
        if (builder.classLoader != null) {
            super.setClassLoader(builder.classLoader);
        }
        // Built last, since createMapper reads every field set above.
        this.mapper = createMapper();
    }

    /**
     * A copy that shares the mapper and differs only in pretty printing.
     */
    private JSONSerializer(JSONSerializer serializer, boolean prettyPrint) {
        super(serializer.aliasManager);
        this.name = serializer.name;
        this.jsonNotation = serializer.jsonNotation;
        // The levels set and modules list are shared rather than copied; neither is changed after
        // construction, and getJsonNotationLevel hands out copies only.
        this.jsonNotationLevel = serializer.jsonNotationLevel;
        this.prettyPrint = prettyPrint;
        this.skipNulls = serializer.skipNulls;
        this.modules = serializer.modules;
        super.setClassLoader(serializer.getClassLoader());
        // Sharing the mapper spares building a new one; a later setClassLoader on either
        // serializer gives only that one a new mapper.
        this.mapper = serializer.mapper;
    }

    /**
     * Classes are read and written by their fields, as the other serializers do; a getter or
     * setter takes part only where an annotation or mix-in names it.
     */
    private ObjectMapper createMapper() {
        // The one loader goes to the type factory, the annotation interceptor and the resolver
        // builder, so all three resolve classes the same way.
        ClassLoader loader = getClassLoader();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setTypeFactory(objectMapper.getTypeFactory().withClassLoader(loader));
        // Order matters: everything is switched off first and fields are switched back on; in the
        // reverse order the first call would switch fields off again.
        objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // In the pair Jackson's own introspector is the primary, so where both answer, its result
        // is used.
        objectMapper.setAnnotationIntrospector(AnnotationIntrospector.pair(new JacksonAnnotationIntrospector(),
                new JacksonUtils.AlvitraAnnotationInterceptor(loader, skipNulls, objectMapper.getTypeFactory())));
        // Texts with fields the target class lacks still read, the extra fields being dropped.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // An object with no visible fields is written as {} rather than failing.
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Writers and streams handed in belong to the caller, who closes them.
        objectMapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        if (skipNulls) {
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        // Type ids are written and read through AlvitraResolverBuilder with the notation and
        // levels of this serializer.
        objectMapper.setDefaultTyping(new AlvitraResolverBuilder(aliasManager, loader, jsonNotation, jsonNotationLevel));

        objectMapper.addMixIn(Throwable.class, JacksonUtils.ThrowableMixIn.class);
        objectMapper.addMixIn(IAbstractDataEvent.class, JacksonUtils.IAbstractDataEventMixIn.class);
        objectMapper.addMixIn(DataEvent.class, JacksonUtils.DataEventMixIn.class);
        objectMapper.addMixIn(RowSet.class, JacksonUtils.RowSetMixIn.class);
        objectMapper.addMixIn(RowArray.class, JacksonUtils.RowArrayMixIn.class);

        // setupModule is overridden so that the container serializers and deserializers are added
        // to the context after the module's own.
        SimpleModule module = new SimpleModule("JSONSerializer") {
            @Override
            public void setupModule(SetupContext context) {
                super.setupModule(context);
                context.addSerializers(new JacksonUtils.ContainerAdditionalSerializers());
                context.addDeserializers(new JacksonUtils.ContainerAdditionalDeserializers());
            }
        };
        module.addSerializer(Address.class, new JacksonUtils.AddressSerializer());
        module.addDeserializer(Address.class, new JacksonUtils.AddressDeserializer());
        module.addDeserializer(InetAddress.class, new JacksonUtils.InetAddressDeserializer<>());
        module.addDeserializer(Inet4Address.class, new JacksonUtils.Inet4AddressDeserializer());
        module.addDeserializer(Inet6Address.class, new JacksonUtils.Inet6AddressDeserializer());
        module.addDeserializer(URL.class, new JacksonUtils.URLDeserializer());
        // The level is tested only when the mapper is built, so old fabric style dates are used
        // only by serializers built with that level.
        if (jsonNotationLevel.contains(JsonNotationLevel.OLD_FABRIC_STYLE_DATE_AND_SQLTIMESTAMP)) {
            module.addSerializer(java.util.Date.class, new JsonDateTimeSerializers.OldFabricStyleDateSerializer());
            module.addDeserializer(java.util.Date.class, new JsonDateTimeSerializers.OldFabricStyleDateDeserializer());
            module.addSerializer(java.sql.Timestamp.class, new JsonDateTimeSerializers.OldFabricStyleSqlTimestampSerializer());
            module.addDeserializer(java.sql.Timestamp.class, new JsonDateTimeSerializers.OldFabricStyleSqlTimestampDeserializer());
        } else {
            module.addSerializer(java.util.Date.class, new JsonDateTimeSerializers.DefaultDateSerializer());
            module.addDeserializer(java.util.Date.class, new JsonDateTimeSerializers.DefaultDateDeserializer());
            module.addSerializer(java.sql.Timestamp.class, new JsonDateTimeSerializers.DefaultSqlTimestampSerializer());
            module.addDeserializer(java.sql.Timestamp.class, new JsonDateTimeSerializers.DefaultSqlTimestampDeserializer());
        }
        // SQL dates and times use the same serializers whatever the levels.
        module.addSerializer(java.sql.Date.class, new JsonDateTimeSerializers.DefaultSqlDateSerializer());
        module.addDeserializer(java.sql.Date.class, new JsonDateTimeSerializers.DefaultSqlDateDeserializer());
        module.addSerializer(java.sql.Time.class, new JsonDateTimeSerializers.DefaultSqlTimeSerializer());
        module.addDeserializer(java.sql.Time.class, new JsonDateTimeSerializers.DefaultSqlTimeDeserializer());
        objectMapper.registerModule(module);
        for (Module userModule : modules) {
            objectMapper.registerModule(userModule);
        }
        return objectMapper;
    }

    private ObjectWriter writer() {
        // Chosen at each call, so serializers that share a mapper still differ in pretty printing.
        return prettyPrint ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer();
    }

    /**
     * This serializer, or a copy of it with pretty printing switched.
     */
    public JSONSerializer withPrettyPrint(boolean prettyPrint) {
        // Returns this when nothing would change, so no copy is made.
        return prettyPrint == this.prettyPrint ? this : new JSONSerializer(this, prettyPrint);
    }

    public EnumSet<JsonNotationLevel> getJsonNotationLevel() {
        // A copy, so callers cannot change the levels the mapper was built with.
        return EnumSet.copyOf(jsonNotationLevel);
    }

    /**
     * A parser over a text, for reading values with deserialize(JsonParser).
     */
    public JsonParser createParser(String text) throws IOException {
        // Made by the mapper's own factory, so a parser passed back to deserialize(JsonParser) is
        // read by this mapper.
        return mapper.getFactory().createParser(text);
    }

    /**
     * A generator over a stream, formatted as this serializer writes.
     *
     * @param closeTarget whether closing the generator closes the stream.
     */
    public JsonGenerator createGenerator(OutputStream outputStream, JsonEncoding encoding, boolean closeTarget) throws IOException {
        JsonGenerator generator = mapper.getFactory().createGenerator(outputStream, encoding);
        // Set on each generator, overriding the factory's default that createMapper disabled.
        generator.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, closeTarget);
        if (prettyPrint) {
            generator.useDefaultPrettyPrinter();
        }
        return generator;
    }

    //
    // Serialization
    //

    @Override
    public String serialize(Object object) throws JSONSerializerException {
        try {
            return writer().writeValueAsString(object);
        } catch (IOException exception) {
            // Every write failure becomes code 3018, whatever its cause.
            throw new JSONSerializerException(3018, exception);
        }
    }

    @Override
    public void serialize(Object object, Writer writer) throws JSONSerializerException {
        try {
            writer().writeValue(writer, object);
        } catch (IOException exception) {
            throw new JSONSerializerException(3018, exception);
        }
    }

    @Override
    public String serialize(String typeName, Object object) throws SerializerException {
        // The check comes first, so a mismatch throws before anything is written.
        checkSemanticTypeMatch(getSemanticType(typeName), object, "serializing");
        return serialize(object);
    }

    @Override
    public void serialize(String typeName, Object object, Writer writer) throws SerializerException {
        checkSemanticTypeMatch(getSemanticType(typeName), object, "serializing");
        serialize(object, writer);
    }

    /**
     * Writes a value into a generator at its current position, as a field value or an array
     * element. A generator wrapped in JsonGeneratorRootWrapper treats the value as its root.
     */
    public void serialize(Object object, JsonGenerator generator) throws JSONSerializerException, IOException {
        try {
            // Goes straight to the mapper, not writer(), so this serializer's pretty printing is
            // not applied and the generator's own printer decides; only processing errors are
            // wrapped, and other IOExceptions reach the caller.
            mapper.writeValue(generator, object);
        } catch (com.fasterxml.jackson.core.JsonProcessingException exception) {
            throw new JSONSerializerException(3018, exception);
        }
    }

    /**
     * Writes the text as UTF-8.
     */
    @Override
    public void serialize(Object object, DataOutputStream dataOutputStream) throws JSONSerializerException {
        try {
            // The cast picks the OutputStream overload, because a DataOutputStream is also a
            // DataOutput and the call would otherwise be ambiguous.
            writer().writeValue((OutputStream) dataOutputStream, object);
        } catch (IOException exception) {
            throw new JSONSerializerException(3018, exception);
        }
    }

    @Override
    public void serialize(String typeName, Object object, DataOutputStream dataOutputStream) throws SerializerException {
        checkSemanticTypeMatch(getSemanticType(typeName), object, "serializing");
        serialize(object, dataOutputStream);
    }

    //
    // Deserialization
    //

    @Override
    public Object deserialize(String text) throws JSONSerializerException {
        // With Object as target, the class comes from the type information in the text, read
        // through the default typing set in createMapper.
        return deserialize(Object.class, text);
    }

    @Override
    public Object deserialize(Reader reader) throws JSONSerializerException {
        return deserialize(Object.class, reader);
    }

    @Override
    public Object deserialize(byte[] data) throws JSONSerializerException {
        return deserialize(Object.class, data);
    }

    @Override
    public Object deserialize(DataInputStream dataInputStream) throws JSONSerializerException {
        try {
            // The cast picks the InputStream overload, because a DataInputStream is also a
            // DataInput.
            return mapper.readValue((java.io.InputStream) dataInputStream, Object.class);
        } catch (IOException exception) {
            throw new JSONSerializerException(3019, exception);
        }
    }

    public Object deserialize(JsonParser parser) throws JSONSerializerException {
        return deserialize(Object.class, parser);
    }

    @Override
    public <T> T deserialize(Class<T> clazz, String text) throws JSONSerializerException {
        try {
            return mapper.readValue(text, clazz);
        } catch (IOException exception) {
            // Every read failure becomes code 3019.
            throw new JSONSerializerException(3019, exception);
        }
    }

    public <T> T deserialize(Class<T> clazz, Reader reader) throws JSONSerializerException {
        try {
            return mapper.readValue(reader, clazz);
        } catch (IOException exception) {
            throw new JSONSerializerException(3019, exception);
        }
    }

    public <T> T deserialize(Class<T> clazz, byte[] data) throws JSONSerializerException {
        try {
            return mapper.readValue(data, clazz);
        } catch (IOException exception) {
            throw new JSONSerializerException(3019, exception);
        }
    }

    /**
     * Reads the value at the parser's current token and leaves the parser on its last token.
     */
    public <T> T deserialize(Class<T> clazz, JsonParser parser) throws JSONSerializerException {
        try {
            // Works from the parser's current token, so the caller positions the parser before
            // each value.
            return mapper.readValue(parser, clazz);
        } catch (IOException exception) {
            throw new JSONSerializerException(3019, exception);
        }
    }

    @Override
    public Object deserialize(String typeName, String text) throws SerializerException {
        SemanticType semanticType = getSemanticType(typeName);
        // The text is read as the semantic type's class and then checked, so a mismatch throws
        // only after the whole value has been parsed.
        Object object = deserialize(loadSemanticClass(semanticType), text);
        checkSemanticTypeMatch(semanticType, object, "deserialized");
        return object;
    }

    @Override
    public Object deserialize(String typeName, Reader reader) throws SerializerException {
        SemanticType semanticType = getSemanticType(typeName);
        Object object = deserialize(loadSemanticClass(semanticType), reader);
        checkSemanticTypeMatch(semanticType, object, "deserialized");
        return object;
    }

    @Override
    public Object deserialize(String typeName, byte[] data) throws SerializerException {
        SemanticType semanticType = getSemanticType(typeName);
        Object object = deserialize(loadSemanticClass(semanticType), data);
        checkSemanticTypeMatch(semanticType, object, "deserialized");
        return object;
    }

    @Override
    public Object deserialize(String typeName, DataInputStream dataInputStream) throws SerializerException {
        try {
            // Reads the rest of the stream into memory and then takes the byte array path; read
            // errors on the stream become code 3019.
            return deserialize(typeName, dataInputStream.readAllBytes());
        } catch (IOException exception) {
            throw new JSONSerializerException(3019, exception);
        }
    }

    public Object deserialize(String typeName, JsonParser parser) throws SerializerException {
        SemanticType semanticType = getSemanticType(typeName);
        Object object = deserialize(loadSemanticClass(semanticType), parser);
        checkSemanticTypeMatch(semanticType, object, "deserialized");
        return object;
    }

    private Class<?> loadSemanticClass(SemanticType semanticType) throws JSONSerializerException {
        try {
            // Uses the current loader, so it follows any later setClassLoader.
            return ClassUtils.loadClass(semanticType.getClassName(), getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new JSONSerializerException(3025, exception);
        }
    }

    //
    // Utility methods
    //

    /**
     * Types are resolved through the new loader from now on.
     */
    @Override
    public void setClassLoader(ClassLoader loader) {
        // The superclass is updated first, since createMapper reads the loader from
        // getClassLoader.
        super.setClassLoader(loader);
        // A new mapper replaces the old one, so the type factory, the interceptor and the resolver
        // builder all get the new loader; copies made earlier by withPrettyPrint keep the old
        // mapper.
        this.mapper = createMapper();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected SerializerException createException(int errorCode, String message) {
        // Errors the superclass raises through these methods come out as JSONSerializerException,
        // so callers see a single exception type.
        return new JSONSerializerException(errorCode, message);
    }

    @Override
    protected SerializerException createException(int errorCode, Throwable exception) {
        return new JSONSerializerException(errorCode, exception);
    }

    @Override
    protected SerializerException createException(int errorCode, String message, Throwable exception) {
        return new JSONSerializerException(errorCode, message, exception);
    }
}
