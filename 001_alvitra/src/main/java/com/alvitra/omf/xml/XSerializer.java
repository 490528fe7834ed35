package com.alvitra.omf.xml;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.ClassLoaderProvider;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.xstream.converters.reflection.FabricDefaultsProvider;
import com.alvitra.omf.xml.xstream.converters.reflection.FabricReflectionConverter;
import com.alvitra.omf.xml.xstream.core.util.NameValueWrapper;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.mf.admin.FabricContext;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.ReaderWrapper;
import com.thoughtworks.xstream.io.WriterWrapper;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.CachingMapper;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * The XML serializer: XStream, with element names taken from the semantic type aliases of an
 * alias manager, and objects read and written by a reflection converter that honours the field
 * defaults of its defaults provider.
 */
public class XSerializer extends XStream implements TextSerializer, ClassLoaderProvider {

    private transient ObjectMediationAliasManager aliasManager;

    private transient HierarchicalStreamDriver driver;

    private final FabricDefaultsProvider defaultsProvider = new FabricDefaultsProvider();

    private String serializerName = "xser";

    /***********************************************************************
     * Create a serializer with an XPP driver.
     *
     * @param nameCoder the coder of element and attribute names; null takes the default coder.
     * @param classLoader the class loader; null takes the context's system class loader chain.
     * @param aliasManager the alias manager resolving semantic types; null creates one.
     **********************************************************************/
    public XSerializer(XmlFriendlyNameCoder nameCoder, ClassLoader classLoader,
                       ObjectMediationAliasManager aliasManager) {

        this(null, new XppDriver(nameCoder != null ? nameCoder : new XmlFriendlyNameCoder()), classLoader,
             null, aliasManager);
    }

    /***********************************************************************
     * Create a serializer with a custom reflection provider, driver and mapper.
     *
     * @param reflectionProvider the provider instantiating objects; null takes XStream's.
     * @param driver the stream driver.
     * @param classLoader the class loader; null takes the context's system class loader chain.
     * @param mapper the mapper; null takes XStream's, wrapped with the semantic type aliases.
     * @param aliasManager the alias manager resolving semantic types; null creates one.
     **********************************************************************/
    public XSerializer(ReflectionProvider reflectionProvider, HierarchicalStreamDriver driver,
                       ClassLoader classLoader, Mapper mapper, ObjectMediationAliasManager aliasManager) {

        super(reflectionProvider, driver, new ClassLoaderReference(doGetClassLoader(classLoader)), mapper);
        init(driver, aliasManager);
    }

    /***********************************************************************
     * Create a serializer with custom strategies for marshalling.
     *
     * @param reflectionProvider the provider instantiating objects; null takes XStream's.
     * @param driver the stream driver.
     * @param classLoader the class loader; null takes the context's system class loader chain.
     * @param mapper the mapper; null takes XStream's, wrapped with the semantic type aliases.
     * @param converterLookup the lookup of converters.
     * @param converterRegistry the registry of converters.
     * @param aliasManager the alias manager resolving semantic types; null creates one.
     **********************************************************************/
    public XSerializer(ReflectionProvider reflectionProvider, HierarchicalStreamDriver driver,
                       ClassLoader classLoader, Mapper mapper, ConverterLookup converterLookup,
                       ConverterRegistry converterRegistry, ObjectMediationAliasManager aliasManager) {

        super(reflectionProvider, driver, new ClassLoaderReference(doGetClassLoader(classLoader)), mapper,
              converterLookup, converterRegistry);
        init(driver, aliasManager);
    }

    /**
     * The reflection converter takes over from XStream's own, which it extends with the field
     * defaults. Any class may be read: descriptors, artifacts and events name the classes of
     * their packages, which XStream's default type permissions refuse.
     */
    private void init(HierarchicalStreamDriver driver, ObjectMediationAliasManager aliasManager) {

        this.driver = driver;
        this.aliasManager = aliasManager != null ? aliasManager : new ObjectMediationAliasManager(this);
        addPermission(AnyTypePermission.ANY);
        registerConverter(new FabricReflectionConverter(getMapper(), getReflectionProvider(), defaultsProvider,
                                                        getConverterLookup()), PRIORITY_VERY_LOW);
    }

    /**
     * Element names are the aliases of semantic types; classes without one keep XStream's names.
     * The alias manager is read on each call, as this wrapper is built before the constructor
     * sets it.
     */
    @Override
    protected MapperWrapper wrapMapper(MapperWrapper next) {

        return new MapperWrapper(next) {

            @Override
            public String serializedClass(Class type) {
                String alias = aliasManager != null && type != null ? aliasManager.lookup(type) : null;
                return alias != null ? alias : super.serializedClass(type);
            }

            @Override
            public Class realClass(String elementName) {
                String className = aliasManager != null ? aliasManager.lookup(elementName) : null;
                return super.realClass(className != null ? className : elementName);
            }
        };
    }

    //
    // ================================================================
    // CONFIGURATION
    // ================================================================
    //

    /***********************************************************************
     * Get the defaults that fill fields missing in the XML, and null fields in the output.
     **********************************************************************/
    public FabricDefaultsProvider getDefaultsProvider() {

        return defaultsProvider;
    }

    /***********************************************************************
     * Write an attribute under another name, as mapAttribute("SemanticType", "class") writes the
     * type attribute "class" as "SemanticType".
     *
     * @param alias the name written.
     * @param attributeName the attribute's own name.
     **********************************************************************/
    public void mapAttribute(String alias, String attributeName) {

        aliasAttribute(alias, attributeName);
    }

    /***********************************************************************
     * Write a field under another element name. The name is also read back into the field;
     * mapping one field twice reads both names and writes the last.
     *
     * @param definedIn the class declaring the field.
     * @param fieldName the field.
     * @param alias the element name.
     **********************************************************************/
    public void mapAttribute(Class definedIn, String fieldName, String alias) {

        aliasField(alias, definedIn, fieldName);
    }

    /***********************************************************************
     * Write a field under another element name.
     *
     * @param elementName the element name.
     * @param definedIn the class declaring the field.
     * @param fieldName the field.
     **********************************************************************/
    public void mapFieldToElement(String elementName, Class definedIn, String fieldName) {

        aliasField(elementName, definedIn, fieldName);
    }

    /***********************************************************************
     * Mark the output as a fragment of another document, which declares the xsi namespace.
     **********************************************************************/
    public void setXFragment(boolean isXFragment) {

        defaultsProvider.setXFragment(isXFragment);
    }

    /***********************************************************************
     * Create a reader over an XML text with this serializer's driver.
     **********************************************************************/
    public HierarchicalStreamReader createReader(Reader reader) {

        return driver.createReader(reader);
    }

    /***********************************************************************
     * Marshal an object. A NameValueWrapper is written as its value under its name.
     **********************************************************************/
    @Override
    public void marshal(Object object, HierarchicalStreamWriter writer) {

        if (object instanceof NameValueWrapper) {
            final String name = ((NameValueWrapper) object).getName();
            super.marshal(((NameValueWrapper) object).getValue(), new WriterWrapper(writer) {

                private boolean isRoot = true;

                @Override
                public void startNode(String nodeName) {
                    super.startNode(isRoot ? name : nodeName);
                    isRoot = false;
                }

                @Override
                public void startNode(String nodeName, Class clazz) {
                    super.startNode(isRoot ? name : nodeName, clazz);
                    isRoot = false;
                }
            });
        }
        else {
            super.marshal(object, writer);
        }
    }

    /***********************************************************************
     * Unmarshal an object. Semantic types are registered and removed, and packages reload their
     * classes, while the serializer lives, so each document resolves its element names afresh.
     **********************************************************************/
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, Object root, DataHolder dataHolder) {

        CachingMapper cachingMapper = (CachingMapper) getMapper().lookupMapperOfType(CachingMapper.class);
        if (cachingMapper != null) {
            cachingMapper.flushCache();
        }
        return super.unmarshal(reader, root, dataHolder);
    }

    //
    // ================================================================
    // SERIALIZATION
    // ================================================================
    //

    public String serialize(Object object) throws XSerializerException {

        try {
            return toXML(object);
        }
        catch (RuntimeException exception) {
            throw new XSerializerException(3020, exception);
        }
    }

    public void serialize(Object object, Writer writer) throws XSerializerException {

        try {
            toXML(object, writer);
        }
        catch (RuntimeException exception) {
            throw new XSerializerException(3020, exception);
        }
    }

    /***********************************************************************
     * Serialize an object after checking it against a semantic type.
     **********************************************************************/
    public String serialize(String typeName, Object object) throws XSerializerException {

        checkSemanticTypeMatch(getSemanticType(typeName), object, "serializing");
        return serialize(object);
    }

    public void serialize(String typeName, Object object, Writer writer) throws XSerializerException {

        checkSemanticTypeMatch(getSemanticType(typeName), object, "serializing");
        serialize(object, writer);
    }

    /***********************************************************************
     * Write the XML of an object in the default character set, as String.getBytes does.
     **********************************************************************/
    @Override
    public void serialize(Object object, DataOutputStream dataOutputStream) throws XSerializerException {

        try {
            dataOutputStream.write(serialize(object).getBytes());
        }
        catch (IOException exception) {
            throw new XSerializerException(3020, exception);
        }
    }

    @Override
    public void serialize(String typeName, Object object, DataOutputStream dataOutputStream)
            throws XSerializerException {

        checkSemanticTypeMatch(getSemanticType(typeName), object, "serializing");
        serialize(object, dataOutputStream);
    }

    //
    // ================================================================
    // DESERIALIZATION
    // ================================================================
    //

    public Object deserialize(String text) throws XSerializerException {

        return deserialize(new StringReader(text));
    }

    public Object deserialize(Reader reader) throws XSerializerException {

        try {
            return fromXML(reader);
        }
        catch (RuntimeException exception) {
            throw new XSerializerException(3021, exception);
        }
    }

    /***********************************************************************
     * Read an XML text in the default character set, as new String(byte[]) does.
     **********************************************************************/
    @Override
    public Object deserialize(byte[] data) throws XSerializerException {

        return deserialize(new String(data));
    }

    @Override
    public Object deserialize(DataInputStream dataInputStream) throws XSerializerException {

        try {
            return deserialize(dataInputStream.readAllBytes());
        }
        catch (IOException exception) {
            throw new XSerializerException(3021, exception);
        }
    }

    /***********************************************************************
     * Deserialize an XML text and check the result against a semantic type.
     **********************************************************************/
    public Object deserialize(String typeName, String text) throws XSerializerException {

        return deserialize(typeName, new StringReader(text));
    }

    public Object deserialize(String typeName, Reader reader) throws XSerializerException {

        SemanticType semanticType = getSemanticType(typeName);
        Object object = deserialize(reader);
        checkSemanticTypeMatch(semanticType, object, "deserialized");
        return object;
    }

    @Override
    public Object deserialize(String typeName, byte[] data) throws XSerializerException {

        return deserialize(typeName, new String(data));
    }

    @Override
    public Object deserialize(String typeName, DataInputStream dataInputStream) throws XSerializerException {

        SemanticType semanticType = getSemanticType(typeName);
        Object object = deserialize(dataInputStream);
        checkSemanticTypeMatch(semanticType, object, "deserialized");
        return object;
    }

    /***********************************************************************
     * Deserialize an XML text as an instance of a class, whatever its root element is named.
     **********************************************************************/
    @SuppressWarnings("unchecked")
    public <T> T deserialize(Class<T> clazz, String text) throws XSerializerException {

        final String rootName = getMapper().serializedClass(clazz);
        final String classAttribute = getMapper().aliasForSystemAttribute("class");
        try {
            return (T) unmarshal(new ReaderWrapper(createReader(new StringReader(text))) {

                private int depth = 0;

                @Override
                public void moveDown() {
                    super.moveDown();
                    depth++;
                }

                @Override
                public void moveUp() {
                    super.moveUp();
                    depth--;
                }

                @Override
                public String getNodeName() {
                    return depth == 0 ? rootName : super.getNodeName();
                }

                @Override
                public String getAttribute(String name) {
                    return depth == 0 && name.equals(classAttribute) ? null : super.getAttribute(name);
                }
            });
        }
        catch (RuntimeException exception) {
            throw new XSerializerException(3021, exception);
        }
    }

    //
    // ================================================================
    // SEMANTIC TYPE CHECKS
    // ================================================================
    //

    private SemanticType getSemanticType(String typeName) throws XSerializerException {

        if (typeName == null || typeName.length() == 0) {
            throw new XSerializerException(3004, "Semantic type name is null or empty.");
        }
        SemanticType semanticType = aliasManager.lookupSemanticType(typeName);
        if (semanticType == null) {
            throw new XSerializerException(3022, "Semantic type '" + typeName + "' does not exist.");
        }
        if (!semanticType.isValid()) {
            throw new XSerializerException(3023, "Semantic type '" + typeName + "' is invalid.");
        }
        return semanticType;
    }

    /**
     * A null object always passes.
     */
    private void checkSemanticTypeMatch(SemanticType semanticType, Object object, String objectType)
            throws XSerializerException {

        if (object != null) {
            Class semanticClass;
            try {
                semanticClass = ClassUtils.loadClass(semanticType.getClassName(), getClassLoader());
            }
            catch (ClassNotFoundException exception) {
                throw new XSerializerException(3025, exception);
            }
            if (!semanticClass.isAssignableFrom(object.getClass())) {
                throw new XSerializerException(3024, "Semantic class '" + semanticType.getClassName()
                                               + "' does not match class of " + objectType + " object.");
            }
        }
    }

    //
    // ================================================================
    // UTILITY METHODS
    // ================================================================
    //

    /***********************************************************************
     * Set the class loader; null takes the context's system class loader chain.
     **********************************************************************/
    @Override
    public void setClassLoader(ClassLoader classLoader) {

        super.setClassLoader(doGetClassLoader(classLoader));
    }

    /**
     * A non-null loader is returned unchanged.
     */
    private static ClassLoader doGetClassLoader(ClassLoader classLoader) {

        if (classLoader == null) {
            FabricContext context = AbstractFabricContextFactory.getContext();
            classLoader = context != null ? context.getSystemClassLoaderChain()
                                          : Thread.currentThread().getContextClassLoader();
        }
        return classLoader;
    }

    protected void setName(String name) {

        serializerName = name;
    }

    @Override
    public String getName() {

        return serializerName;
    }

    /***********************************************************************
     * The serializer holds nothing that outlives it; the alias manager is shared with its
     * factory and stays.
     **********************************************************************/
    @Override
    public void destroy() {
    }

}
