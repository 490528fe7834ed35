/*
 * XStream reflection converter that applies the FabricDefaultsProvider defaults in both
 * directions. Marshalling walks the object's fields twice: the first pass writes fields that have
 * a single-value converter as attributes, and the second writes the rest as child elements,
 * handling xsi:nil, the NULL symbol, implicit collections, and the class and defined-in
 * attributes. Unmarshalling pushes each reader onto a per-thread stack so unmarshallField can look
 * at the current element's nil attributes; afterwards, null fields are filled from the defaults. A
 * per-thread nesting counter confines the xmlns:xsi declaration to the outermost element. Both
 * per-thread maps are guarded by synchronizing on the map.
 */
package com.alvitra.omf.xml.xstream.converters.reflection;

import com.alvitra.omf.xml.XConstants;
import com.alvitra.omf.xml.XSerializerRuntimeException;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.enums.EnumConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriterHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * A converter that can call fields directly using reflection.
 *
 */

public class FabricReflectionConverter extends ReflectionConverter {

    private FabricDefaultsProvider defaultsProvider;
    /**
     * Used to find a field's converter for semantic-type collections and to check what kind of
     * converter a field has after reading it.
     */
    private ConverterLookup converterLookup;
    /**
     * When false, canConvert turns away Serializable types with their own readObject or
     * writeObject, and all Externalizable types.
     */
    private boolean isProcessSerializableAndExternalizable;
    /**
     * Each thread has a stack of readers, one per nested doUnmarshal; the top of the stack belongs
     * to the innermost object being read.
     */
    private final HashMap<Thread, Stack<HierarchicalStreamReader>> readers =
	new HashMap<Thread, Stack<HierarchicalStreamReader>>();
    /**
     * The doMarshal nesting depth for each thread; a thread has an entry only while a marshal is
     * in progress on it.
     */
    private final HashMap<Thread, Counter> doMarshalRecursiveCounters =
        new HashMap<Thread, Counter>();

    public FabricReflectionConverter(
        Mapper mapper,
        ReflectionProvider reflectionProvider,
        FabricDefaultsProvider defaultsProvider,
        ConverterLookup converterLookup)
    {
        super(mapper, reflectionProvider);
        this.defaultsProvider = defaultsProvider;
        this.converterLookup = converterLookup;
    }

    private static class Counter {
        /**
         * Starts at 1 because it is created on the outermost doMarshal entry.
         */
        public int count = 1;
        public Counter() {}
    }

    /**
     * Tries the field default, then the class default; if both are null and generate-null-fields
     * is set, it builds a value: a byte[1] for types that accept a byte array, a plain Object for
     * interfaces, and a no-arg instance for everything else.
     */
    private Object getDefaultValue(
        String fieldName,
        Class type,
        Class definedIn)
    {
        byte[] array = new byte[1];
        Object value =
            defaultsProvider.getFieldDefault(fieldName, type, definedIn);
        if (value == null)
            value = defaultsProvider.getClassDefault(type);
        if ((value == null) && defaultsProvider.isGenerateNullFields()) {
            try {
                // isInstance on a byte[] also holds for Object, Cloneable and Serializable, so a
                // field of any of those types gets a byte[1] as well.
                if (type.isInstance(array))
                    value = new byte[1];
                else if (type.isInterface())
                    value = new Object();
                else
                    value = type.newInstance();
            } catch (InstantiationException ex) {
                // Instantiation and access failures from the no-arg constructor are rethrown as
                // runtime exceptions that name the type.
                throw new XSerializerRuntimeException(
                    "Could not instantiate type '" +
                    type.getName() + "', " +
                    ex.getMessage());
            } catch(IllegalAccessException ex) {
                throw new XSerializerRuntimeException(
                    "Illegal access for type '" +
                    type.getName() + "', " +
                    ex.getMessage());
            }
        }
        return value;
    }

    /**
     * Returns true only on the outermost call on this thread; nested calls just raise the count.
     */
    private boolean increaseDoMarshalRecursiveCounter() {
        boolean result;
        synchronized (doMarshalRecursiveCounters) {
            Counter counter = doMarshalRecursiveCounters.get(Thread.currentThread());
            if (counter == null) {
                counter = new Counter();
                doMarshalRecursiveCounters.put(Thread.currentThread(), counter);
                result = true;
            }
            else {
                counter.count++;
                result = false;
            }
        }
        return result;
    }

    private void decreaseDoMarshalRecursiveCounter() {
        synchronized (doMarshalRecursiveCounters) {
            Counter counter = doMarshalRecursiveCounters.get(Thread.currentThread());
            // The entry is dropped when the count reaches zero, so the next top-level marshal on
            // this thread counts as outermost again.
            if ((counter != null) && (--counter.count <= 0))
                doMarshalRecursiveCounters.remove(Thread.currentThread());
        }
    }


    @Override
	protected void doMarshal(
        final Object source,
        final HierarchicalStreamWriter writer,
        final MarshallingContext context)
    {
        boolean firstInRecursive = increaseDoMarshalRecursiveCounter();
        try {
            // Written before any child node, because attributes must come before an element's
            // content; nested objects skip it, so the declaration appears once at the root.
            if (firstInRecursive &&
                defaultsProvider.isIncludeXmlNsXsi())
            {
                writer.addAttribute(
                    "xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            }
            // seenFields holds the names written as attributes so the element pass skips them;
            // defaultFieldDefinition maps each name to the field resolved from the runtime class,
            // which decides whether defined-in is needed.
            final Set seenFields = new HashSet();
            final Map defaultFieldDefinition = new HashMap();
            reflectionProvider.visitSerializableFields(source, new ReflectionProvider.Visitor() {
                public void visit(String fieldName, Class type, Class definedIn, Object value) {
                    if (!mapper.shouldSerializeMember(definedIn, fieldName)) {
                        return;
                    }
                    if (!defaultFieldDefinition.containsKey(fieldName)) {
                        Class lookupType = source.getClass();
                        defaultFieldDefinition.put(fieldName, reflectionProvider.getField(
                            lookupType,
                            fieldName));
                    }

                    // Only fields the mapper gives a single-value converter are treated as
                    // attributes in this pass.
                    SingleValueConverter converter =
                        mapper.getConverterFromItemType(fieldName, type, definedIn);
                    if (converter != null) {
                        if (value == null) {
                            value = getDefaultValue(fieldName, type, definedIn);
                            // The NULL symbol becomes the text "null", so it is written as the
                            // attribute value.
                            if (value == XConstants.NULL)
                                value = "null";
                        }
                        if (value != null) {
                            // Two fields with the same name, such as a shadowed superclass field,
                            // cannot both be attributes of one element.
                            if (seenFields.contains(fieldName)) {
                                throw new ConversionException(
                                    "Cannot write field with name '" +
                                    fieldName + "' twice as attribute for object of type " +
                                    source.getClass().getName());
                            }

                            String str = converter.toString(value);
                            // When the converter returns null, no attribute is written.
                            if (str != null) {
                                writer.addAttribute(mapper.aliasForAttribute(mapper.serializedMember(
                                    definedIn,
                                    fieldName)), str);
                            }
                        }
                        // The name is marked even when the value stayed null, so an attribute
                        // field with no value and no default is left out entirely and not written
                        // as an element.
                        seenFields.add(fieldName);
                    }
                }
            });

            reflectionProvider.visitSerializableFields(source, new ReflectionProvider.Visitor() {
                public void visit(String fieldName, Class fieldType, Class definedIn, Object value) {
                    if (!mapper.shouldSerializeMember(definedIn, fieldName))
                        return;

                    if (!seenFields.contains(fieldName)) { // Don't override attributes

                        boolean isNull = value == null;
                        // isNull is kept so a String default that fills a null field can be
                        // written as plain text below.
                        if (isNull)
                            value = getDefaultValue(fieldName, fieldType, definedIn);

                        if (value != null) {
                            // XSI_NIL becomes an empty element carrying xsi:nil="true"; the root
                            // declares the namespace because isIncludeXmlNsXsi counted this
                            // default.
                            if (value == XConstants.XSI_NIL) {
                                writer.startNode(
                                    mapper.serializedMember(source.getClass(), fieldName));
                                writer.addAttribute(
                                    "xsi:nil",
                                    "true");
                                writer.endNode();
                            }
                            else if ((value != XConstants.NULL) ||
                                !defaultsProvider.isOmitNullFields())
                            {

                                // A string default that fills a null field is written under the
                                // raw field name, with no alias lookup. A NULL value, when
                                // omit-null-fields is on, never reaches this branch, so that
                                // element is left out.
                                if (isNull && value.getClass().equals(String.class)) {
                                    writer.startNode(fieldName);
                                    writer.setValue(value.toString());
                                    writer.endNode();
                                } else {
                                    Mapper.ImplicitCollectionMapping mapping =
                                        mapper.getImplicitCollectionDefForFieldName(
                                            source.getClass(), fieldName);
                                    // For an implicit collection with an item name, each entry is
                                    // written as its own item element with no wrapping element;
                                    // without an item name, the value is handed straight to the
                                    // context.
                                    if (mapping != null) {
                                        if (mapping.getItemFieldName() != null) {
                                            Collection list = (Collection)value;
                                            for (Iterator iter = list.iterator(); iter.hasNext();) {
                                                Object obj = iter.next();
                                                writeField(
                                                    fieldName,
                                                    mapping.getItemFieldName(),
                                                    mapping.getItemType(),
                                                    definedIn,
                                                    obj);
                                            }
                                        } else {
                                            context.convertAnother(value);
                                        }
                                    } else {
                                        writeField(
                                            fieldName,
                                            fieldName,
                                            fieldType,
                                            definedIn,
                                            value);
                                    }
                                }
                            }
                        }
                    }
                }

                private void writeField(
                    String fieldName,
                    String aliasName,
                    Class fieldType,
                    Class definedIn,
                    Object newObj)
                {
                    // The element name comes from the runtime class of the source, with the alias
                    // name in place of the field name for collection items.
                    ExtendedHierarchicalStreamWriterHelper.startNode(
                        writer,
                        mapper.serializedMember(source.getClass(), aliasName),
                        fieldType);
                    if (newObj == XConstants.NULL) {
                        // NULL is marshalled as the string "null", so the element holds that text.
                        newObj = "null";
                    }
                    else {
                        Class actualType = newObj.getClass();
                        Class defaultType =
                            mapper.defaultImplementationOf(fieldType);
                        // A class attribute is added only when the runtime type differs from the
                        // mapper's default implementation of the declared type and the two
                        // serialize under different names; for example, an ArrayList in a List
                        // field whose default implementation is ArrayList gets none.
                        if (!actualType.equals(defaultType)) {
                            String serializedClassName =
                                mapper.serializedClass(actualType);
                            if (!serializedClassName.equals(mapper.serializedClass(defaultType)))
                            {
                                writer.addAttribute(
                                    mapper.aliasForAttribute("class"),
                                    serializedClassName);
                            }
                        }
                    }

                    Field defaultField = (Field)defaultFieldDefinition.get(fieldName);
                    // Differs when the field being written is hidden by a same-named field found
                    // first from the runtime class; defined-in tells the reader which declaration
                    // it belongs to.
                    if (defaultField.getDeclaringClass() != definedIn) {
                        writer.addAttribute(
                            mapper.aliasForAttribute("defined-in"),
                            mapper.serializedClass(definedIn));
                    }

                    // The field is taken from its declaring class so the local converter and the
                    // SemanticType annotation are looked up on the right declaration.
                    Field field = reflectionProvider.getField(definedIn, fieldName);
                    marshallField(context, newObj, field);
                    writer.endNode();
                }
            });
        } finally {
            // Runs even on failure, so an exception does not leave this thread counted as nested.
            decreaseDoMarshalRecursiveCounter();
        }
    }

    @Override
    protected void marshallField(
        final MarshallingContext context,
        Object newObj,
        Field field)
    {
        // The converter may be null, in which case the context picks the usual converter for the
        // value's type.
        context.convertAnother(
            newObj,
            createLocalOrCollectionConverterWithSemanticTypeAliasMapper(newObj.getClass(), field));
    }

    private Converter createLocalOrCollectionConverterWithSemanticTypeAliasMapper(
        Class clazz,
        Field field)
    {
        // A local converter registered for the field takes priority over everything else.
        Converter converter =
            mapper.getLocalConverter(
                field.getDeclaringClass(),
                field.getName());
        if (converter != null)
            return converter;

        final SemanticType semanticType =
            field.getAnnotation(SemanticType.class);
        // With a non-empty alias, collection items of the annotated type are renamed. For example,
        // with type "x.Foo" and alias "foo", items of class x.Foo are written as <foo> and a <foo>
        // element is read back as x.Foo.
        if ((semanticType != null) &&
            (semanticType.alias() != null) &&
            (semanticType.alias().length() > 0))
        {
            converter = converterLookup.lookupConverterForType(clazz);
            // Any converter other than a CollectionConverter is returned unchanged, and without
            // the annotation the method returns null.
            if ((converter != null) && (converter instanceof CollectionConverter)) {
                // Need to create another instance, but with a different alias mapper.
                converter = new CollectionConverter(
                    new MapperWrapper(mapper) {
                        public String serializedClass(Class type) {
                            if (type.getName().equals(semanticType.type()))
                                return semanticType.alias();
                            return super.serializedClass(type);
                        }
                        public Class realClass(String elementName) {
                            if (elementName.equals(semanticType.alias()))
                                return super.realClass(semanticType.type());
                            return super.realClass(elementName);
                        }
                    });
            }
        }

        return converter;
    }

    private HierarchicalStreamReader peekReader() {
        synchronized(readers) {
            // Returns null when this thread has no reader, which is the case outside doUnmarshal.
            Stack<HierarchicalStreamReader> stack = readers.get(Thread.currentThread());
            HierarchicalStreamReader result = null;
            if (stack != null)
                result = (stack.size() > 0) ? (HierarchicalStreamReader)stack.peek() : null;
            return result;
        }	
    }

    private void pushReader(HierarchicalStreamReader reader) {
        synchronized(readers) {
            Stack<HierarchicalStreamReader> stack = readers.get(Thread.currentThread());
            if (stack == null) {
                stack = new Stack<HierarchicalStreamReader>();
                readers.put(Thread.currentThread(), stack);
            }
            stack.push(reader);
        }
    }

    private HierarchicalStreamReader popReader() {
        synchronized(readers) {
            Stack<HierarchicalStreamReader> stack = readers.get(Thread.currentThread());
            if (stack != null) {
                HierarchicalStreamReader reader =
                    (HierarchicalStreamReader)stack.pop();
                // The thread's entry is removed once its stack is empty, so the map holds only
                // threads that are reading.
                if (stack.size() == 0)
                    readers.remove(Thread.currentThread());
                return reader;
            }
        }
        return null;
    }

    @Override
    protected Object unmarshallField(
        UnmarshallingContext context,
        Object result,
        Class type,
        Field field)
    {
        // Without a reader the nil check and the text checks below are skipped and only the
        // conversion runs.
        HierarchicalStreamReader reader = peekReader();
        if (reader != null) {
            int count = reader.getAttributeCount();
            for (int i = 0; i < count; i++) {
                // An attribute named nil or xsi:nil with the exact lowercase value "true" makes
                // the field null without any conversion.
                if ((("nil".equals(reader.getAttributeName(i)) ||	
                        "xsi:nil".equals(reader.getAttributeName(i))) && 
                    "true".equals(reader.getAttribute(i))))
                {
                    return null;
                }
            }
        }

        // Text "null" turns into null only when the field's default is NULL; otherwise the
        // converted value stands. The text is read after the conversion, which reads the
        // element's attributes first; a conversion that fails on "null" gives null as well.
        boolean nullDefault = reader != null &&
            defaultsProvider.getDefault(
                field.getName(),
                type,
                field.getDeclaringClass()) == XConstants.NULL;

        Object rval;

        try {
            rval =
                context.convertAnother(
                    result,
                    type,
                    createLocalOrCollectionConverterWithSemanticTypeAliasMapper(type, field));
        } catch (ConversionException exception) {
            if (nullDefault && "null".equalsIgnoreCase(reader.getValue()))
                return null;
            throw exception;
        }

        if (reader != null) {
            String value = reader.getValue();

            if (nullDefault && "null".equalsIgnoreCase(value))
                return null;

            Converter converter = mapper.getLocalConverter(field.getDeclaringClass(), field.getName());
            if (converter == null)
                converter =
                    converterLookup.lookupConverterForType(mapper.defaultImplementationOf(type));			
            // Non-blank text inside an element whose converter is neither single-value nor enum is
            // rejected rather than silently dropped, for example text inside the element of a
            // bean-typed field.
            if (value != null && value.trim().length() > 0 &&
                !(converter instanceof SingleValueConverter || converter instanceof EnumConverter)) {
                throw new XSerializerRuntimeException("Failed to convert '" + value + "' to type '" + type.getName() + "'");
            }
        }

        return rval;
    }

    public Object doUnmarshal(
        Object result,
        HierarchicalStreamReader reader,
        UnmarshallingContext context)
    {
        // Checked before the push, so only the first doUnmarshal on this thread counts as
        // outermost.
        boolean outermost = peekReader() == null;
        pushReader(reader);
        try {
            result = super.doUnmarshal(result, reader, context);
        } catch (XStreamException exception) {
            // Nested failures pass through unchanged, so only the outermost call wraps them;
            // result is still the object that was passed in, because the assignment from super
            // never happened.
            if (!outermost)
                throw exception;
            // The outermost object read so far goes with the failure, so that a partly read event
            // can still be recovered (IAbstractDatagramFactory.loadEventPrototype).
            XSerializerRuntimeException carrier =
                new XSerializerRuntimeException(exception.getMessage(), exception);
            carrier.setObject(result);
            throw carrier;
        } finally {
            // Popping in finally keeps each thread's stack balanced when reading fails.
            popReader();
        }
        final Object resultRef = result;

        // After reading, fields still null get their defaults. For example, an Integer field
        // missing from the XML becomes 0. XConstants symbols are never stored in the object,
        // because they only steer the output.
        reflectionProvider.visitSerializableFields(
            result,
            new ReflectionProvider.Visitor() {
                public void visit(
                    String name,
                    Class type,
                    Class definedIn,
                    Object value)
                {
                    if (value == null) {
                        value = getDefaultValue(name, type, definedIn);
                        if ((value != null) &&
                            !(value instanceof XConstants))
                        {
                            try {
                                // Any failure while writing a field is rethrown as a runtime
                                // exception that keeps the cause.
                                reflectionProvider.writeField(resultRef, name, value, definedIn);
                            } catch (Exception ex) {
                                throw new XSerializerRuntimeException(
                                    ex.getMessage(),
                                    ex);
                            }
                        }
                    }
                }
            });
        return result;
    }

    private boolean isSerializable(Class type) {
        // Counts as serializable only if the class also has its own readObject or writeObject; a
        // plain Serializable bean still passes canConvert.
        return Serializable.class.isAssignableFrom(type) &&
            (serializationMethodInvoker.supportsReadObject(type, true) ||
             serializationMethodInvoker.supportsWriteObject(type, true));
    }

    public boolean isExternalizable(Class type) {
        return Externalizable.class.isAssignableFrom(type);
    }

    public boolean canConvert(Class type) {
        // With processing turned on every type is accepted; otherwise the types described above
        // are left to other converters.
        return isProcessSerializableAndExternalizable ||
            ((!isSerializable(type)) && (!isExternalizable(type)));
    }

    public boolean isProcessSerializableAndExternalizable() {
        return isProcessSerializableAndExternalizable;
    }

    public void setProcessSerializableAndExternalizable(boolean value) {
        isProcessSerializableAndExternalizable = value;
    }
}
