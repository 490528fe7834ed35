/*
 * Maps the trigger-function language's type tokens, Java classes and event property kinds onto
 * Type descriptors, and converts between those descriptors, Java classes and runtime values.
 * Shared descriptors are built as static fields and registered by token in a static initializer.
 * getType returns these shared descriptors, except for tokens whose descriptor carries per-use
 * settings, which get a new instance each call. resolveType and resolveBasicType go from a Class
 * to a Type, resolveClass goes the other way, and the wrap/unwrap helpers move values between
 * primitive and boxed forms. Semantic-type and event lookups go through a
 * SemanticTypeLookupContext, which is created lazily from whichever runtime or client context is
 * active.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.Trace;
import com.alvitra.cli.ClientContext;
import com.alvitra.cli.ClientState;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.AuditQueue;
import com.alvitra.cli.ds.collection.BlockingQueue;
import com.alvitra.cli.ds.collection.DirectoryTable;
import com.alvitra.cli.ds.collection.EventQueue;
import com.alvitra.cli.ds.collection.EventTable;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.cli.ds.collection.FileTable;
import com.alvitra.cli.ds.collection.MessageQueue;
import com.alvitra.cli.ds.collection.ProcessQueue;
import com.alvitra.cli.ds.collection.Queue;
import com.alvitra.cli.ds.collection.SourceStream;
import com.alvitra.cli.ds.collection.Table;
import com.alvitra.cli.ds.collection.View;
import com.alvitra.cli.ds.collection.VirtualTable;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.evtrigger.function.SemanticTypeLookupContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.TriggerFunctionTokenType;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnit;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class TypeFactory
{

    /**
     * Token-to-descriptor registry, filled only by registerType from the static block below. It is
     * declared above that block because static initializers run in textual order; if it were moved
     * below, it would still be null when registration runs. ConcurrentHashMap rejects null keys,
     * which is why getType checks the token before calling get.
     */
    private static Map<TriggerFunctionTokenType, Type<?>> triggerFunctionTokenToType = new ConcurrentHashMap<TriggerFunctionTokenType, Type<?>>();

    //---------------------------------------------------------------------------------------------------------------
    // DECLARE TYPES AS STATIC VARIABLES.
    //---------------------------------------------------------------------------------------------------------------
    public static final Type<String> STRING = new StringType();
    public static final Type<Integer> INT = new IntType();
    public static final Type<Short> SHORT = new ShortType();
    public static final Type<Long> LONG = new LongType();
    public static final Type<Float> FLOAT = new FloatType();
    public static final Type<Double> DOUBLE = new DoubleType();
    public static final Type<Byte> BYTE = new ByteType();
    public static final Type<BigInteger> BIGINTEGER = new BigIntegerType();
    public static final Type<Boolean> BOOLEAN = new BooleanType();
    public static final Type<Character> CHAR = new CharType();
    public static final Type<Date> DATE = new DateType();
    public static final Type<java.sql.Date> SQL_DATE = new SQLDateType();
    public static final Type<Timestamp> SQL_TIMESTAMP = new SQLTimestampType();

    /**
     * NULLTYPE and VOIDTYPE are never registered under a token, so getType cannot return them.
     * They come only from resolveBasicType (null class or void.class) and from resolveObjectType
     * (null object).
     */
    public static final Type<Object> NULLTYPE = new NullType();
    public static final Type<Object> VOIDTYPE = new VoidType();

    /**
     * These collection descriptors are shared instances that resolveBasicType returns directly,
     * whereas map and queue descriptors are created fresh on every resolution.
     */
    public static final Type<List<?>> LIST = new ListType();
    public static final Type<Set<?>> SET = new SetType();
    public static final Type<Collection<?>> COLLECTION = new CollectionType();

    /**
     * Dataspace collection descriptors are reachable here only through their tokens, as
     * resolveBasicType maps no class to any of them.
     */
    public static final Type<BlockingQueue> BLOCKING_QUEUE = new DataCollectionType.BlockingQueueType();
    public static final Type<EventQueue> EVENT_QUEUE = new DataCollectionType.EventQueueType();
    public static final Type<AuditQueue> AUDIT_QUEUE = new DataCollectionType.AuditQueueType();
    public static final Type<MessageQueue> MESSAGE_QUEUE = new DataCollectionType.MessageQueueType();
    public static final Type<ProcessQueue> PROCESS_QUEUE = new DataCollectionType.ProcessQueueType();

    public static final Type<Table> TABLE = new DataCollectionType.TableType();
    public static final Type<EventTable> EVENT_TABLE = new DataCollectionType.EventTableType();
    public static final Type<FileTable> FILE_TABLE = new DataCollectionType.FileTableType();
    public static final Type<VirtualTable> VIRTUAL_TABLE = new DataCollectionType.VirtualTableType();
    public static final Type<DirectoryTable> DIRECTORY = new DataCollectionType.DirectoryType();
    public static final Type<View> VIEW = new DataCollectionType.ViewType();
    public static final Type<SourceStream> SOURCE_STREAM = new DataCollectionType.SourceStreamType();
    public static final Type<DataCollection> DATASPACE_COLLECTION = new DataCollectionType.DataspaceCollectionType();

    public static final Type<FunctionsUnit> DATASPACE = new DataspaceFunctionUnitType();
    public static final Type<FunctionsUnit> SERVICE = new ServiceFunctionUnitType();
    public static final Type<FunctionsUnit> RUNTIME = new RuntimeFunctionUnitType();

    /**
     * Set lazily by getCurrentSemanticTypeLookupContext and volatile, so the double-checked
     * locking there publishes a fully built context to other threads. Because the field is public,
     * it can also be assigned directly, and the getter then returns that value as is.
     */
    public volatile static SemanticTypeLookupContext currentSemanticTypeLookupContext = null;

    /**
     * INT is reachable from both the INT and INTEGER tokens, and BIGINTEGER from both BIGINT and
     * BIGINTEGER. A later registration for the same token would replace the earlier one.
     */
    static
    {
        registerType(TypeFactory.STRING, TriggerFunctionTokenType.STRING);
        registerType(TypeFactory.INT, TriggerFunctionTokenType.INT);
        registerType(TypeFactory.INT, TriggerFunctionTokenType.INTEGER);
        registerType(TypeFactory.SHORT, TriggerFunctionTokenType.SHORT);
        registerType(TypeFactory.LONG, TriggerFunctionTokenType.LONG);
        registerType(TypeFactory.FLOAT, TriggerFunctionTokenType.FLOAT);
        registerType(TypeFactory.DOUBLE, TriggerFunctionTokenType.DOUBLE);
        registerType(TypeFactory.BYTE, TriggerFunctionTokenType.BYTE);
        registerType(TypeFactory.BIGINTEGER, TriggerFunctionTokenType.BIGINT);
        registerType(TypeFactory.BIGINTEGER, TriggerFunctionTokenType.BIGINTEGER);
        registerType(TypeFactory.BOOLEAN, TriggerFunctionTokenType.BOOLEAN);
        registerType(TypeFactory.CHAR, TriggerFunctionTokenType.CHAR);
        registerType(TypeFactory.DATE, TriggerFunctionTokenType.DATE);
        registerType(TypeFactory.SQL_DATE, TriggerFunctionTokenType.SQL_DATE);
        registerType(TypeFactory.SQL_TIMESTAMP, TriggerFunctionTokenType.SQL_TIMESTAMP);

        registerType(TypeFactory.LIST, TriggerFunctionTokenType.LIST);
        registerType(TypeFactory.SET, TriggerFunctionTokenType.SET);
        registerType(TypeFactory.COLLECTION, TriggerFunctionTokenType.COLLECTION);

        registerType(TypeFactory.BLOCKING_QUEUE, TriggerFunctionTokenType.BLOCKING_QUEUE);
        registerType(TypeFactory.EVENT_QUEUE, TriggerFunctionTokenType.EVENT_QUEUE);
        registerType(TypeFactory.AUDIT_QUEUE, TriggerFunctionTokenType.AUDIT_QUEUE);
        registerType(TypeFactory.MESSAGE_QUEUE, TriggerFunctionTokenType.MESSAGE_QUEUE);
        registerType(TypeFactory.PROCESS_QUEUE, TriggerFunctionTokenType.PROCESS_QUEUE);

        registerType(TypeFactory.TABLE, TriggerFunctionTokenType.TABLE);
        registerType(TypeFactory.EVENT_TABLE, TriggerFunctionTokenType.EVENT_TABLE);
        registerType(TypeFactory.FILE_TABLE, TriggerFunctionTokenType.FILE_TABLE);
        registerType(TypeFactory.VIRTUAL_TABLE, TriggerFunctionTokenType.VIRTUAL_TABLE);
        registerType(TypeFactory.DIRECTORY, TriggerFunctionTokenType.DIRECTORY);
        registerType(TypeFactory.VIEW, TriggerFunctionTokenType.VIEW);
        registerType(TypeFactory.SOURCE_STREAM, TriggerFunctionTokenType.SOURCE_STREAM);

        registerType(TypeFactory.DATASPACE, TriggerFunctionTokenType.DATASPACE);
        registerType(TypeFactory.SERVICE, TriggerFunctionTokenType.SERVICE);
        registerType(TypeFactory.RUNTIME, TriggerFunctionTokenType.RUNTIME);
    }

    private static void registerType(Type<?> type, TriggerFunctionTokenType tokenType)
    {
        triggerFunctionTokenToType.put(tokenType, type);
    }

    /**
     * Returns null for a null token, or for any token that is neither special-cased below nor
     * registered. EVENT, OBJECT, BIGDECIMAL, MAP, QUEUE, ROW, ROWSET, ROWARRAY and ENTRY yield a
     * new object per call, so setters a caller applies, such as an event id, do not reach other
     * users. Every registered token yields the same shared instance each time.
     */
    public static Type<?> getType(TriggerFunctionTokenType tokenType)
    {
        Type<?> type = null;

        if(tokenType != null)
        {
            // ROW, ROWSET, ROWARRAY and ENTRY become semantic-type descriptors that name the
            // matching class directly, with no registry lookup. For example, ROW gives name "Row"
            // with class name com.alvitra.sdo.rowset.Row.
            if(tokenType == TriggerFunctionTokenType.EVENT)
                type = new EventType();
            else if(tokenType == TriggerFunctionTokenType.OBJECT)
                type = createObjectType();
            else if(tokenType == TriggerFunctionTokenType.BIGDECIMAL)
                type = createBigDecimalType();
            else if(tokenType == TriggerFunctionTokenType.MAP)
                type = createMapType();
            else if(tokenType == TriggerFunctionTokenType.QUEUE)
                type = createQueueType();
            else if(tokenType == TriggerFunctionTokenType.ROW)
                type = createSemanticTypeType("Row", Row.class.getName());
            else if(tokenType == TriggerFunctionTokenType.ROWSET)
                type = createSemanticTypeType("RowSet", RowSet.class.getName());
            else if(tokenType == TriggerFunctionTokenType.ROWARRAY)
                type = createSemanticTypeType("RowArray", RowArray.class.getName());
            else if(tokenType == TriggerFunctionTokenType.ENTRY)
                type = createSemanticTypeType("entry", Map.Entry.class.getName());
            else
                type = triggerFunctionTokenToType.get(tokenType);
        }

        return type;
    }

    /**
     * Returns null whenever the parsed token is null or unmapped.
     */
    public static Type<?> getType(String tokenType)
    {
        return getType(TriggerFunctionTokenType.parse(tokenType));
    }

    /**
     * Resolves only when the descriptor kind's name parses back to a token.
     */
    public static Type<?> getType(Types type)
    {
        return getType(type.getName());
    }

    /**
     * Same lookup as getType(String); unlike createType, it never consults the semantic-type
     * registry.
     */
    public static Type<?> getBaseType(String typeName)
    {
        return getType(TriggerFunctionTokenType.parse(typeName));
    }

    /**
     * Tries built-in token types first and only then the parser context's semantic-type registry,
     * so a name that maps to a built-in descriptor wins over a semantic type of the same name.
     * Returns null if neither source knows the name.
     */
    public static Type<?> createType(String typeName, TriggerFunctionParserContext parserContext) throws ClassNotFoundException
    {
        Type<?> type = getType(TriggerFunctionTokenType.parse(typeName));

        if(type==null)
            type = createSemanticTypeType(typeName, parserContext);

        return type;
    }

    /**
     * Returns null when the registry has no such name. Otherwise it loads the class and returns a
     * basic descriptor if one exists; for instance, a semantic type backed by String gives the
     * shared STRING. Failing that, the result is an enum, event or generic semantic-type
     * descriptor carrying the given name and the loaded class's name.
     */
    public static Type<?> createSemanticTypeType(String typeName, TriggerFunctionParserContext parserContext) throws ClassNotFoundException
    {
        SemanticType semanticType = parserContext.lookupSemanticType(typeName);

        if(semanticType==null)
            return null;
        else
        {
            // The class is loaded through the parser context, so a registered name whose class
            // cannot be loaded propagates ClassNotFoundException to the caller.
            Class<?> semanticTypeClass = parserContext.loadClass(semanticType.getClassName());

            Type<?> type = resolveBasicType(semanticTypeClass);
            if(type!=null)
                return type;
            else
            {
                AbstractObjectType<?> result;

                // Here the enum test comes before the event-datagram test; resolveType checks them
                // in the opposite order.
                if(EnumType.isEnum(semanticTypeClass))
                    result = new EnumType();
                else if(ImmutableEventDatagram.class.isAssignableFrom(semanticTypeClass))
                    result = new EventType();
                else
                    result = new SemanticTypeType();

                // The descriptor keeps the name the caller looked up with, not a name read back
                // from the SemanticType.
                result.setSemanticTypeName(typeName);
                result.setSemanticTypeClassName(semanticTypeClass.getName());

                return result;
            }
        }
    }

    /**
     * Uses the simple name as the semantic name, so java.util.UUID gives "UUID" with class name
     * java.util.UUID. There is no registry lookup and no basic-type check, so even String.class
     * gives a SemanticTypeType here.
     */
    public static Type<?> createSemanticTypeType(Class<?> clazz)
    {
        return createSemanticTypeType(clazz.getSimpleName(), clazz.getName());
    }

    public static Type<?> createSemanticTypeType(String typeName, String className)
    {
        SemanticTypeType result = new SemanticTypeType();
        result.setSemanticTypeName(typeName);
        result.setSemanticTypeClassName(className);

        return result;
    }

    /**
     * Builds an enum descriptor from names alone; the class is neither loaded nor checked to be an
     * enum.
     */
    public static Type<?> createEnumType(String typeName, String className)
    {
        EnumType result = new EnumType();
        result.setSemanticTypeName(typeName);
        result.setSemanticTypeClassName(className);

        return result;
    }

    /**
     * Event descriptor with no model, class name or id; createEventType(String) fills in only the
     * id.
     */
    public static EventType createEventType() { return createEventType((String)null, (String)null); }

    public static EventType createEventType(String eventModel, Class<?> eventClazz) { return createEventType(eventModel, eventClazz.getName()); }

    public static EventType createEventType(String eventModel, Class<?> eventClazz, String eventId)
    {
        return createEventType(eventModel, eventClazz.getName(), eventId);
    }

    /**
     * Shared by the public overloads; the event model name becomes the descriptor's semantic type
     * name.
     */
    private static EventType createEventType(String eventModel, String className)
    {
        EventType eventType = new EventType();
        eventType.setSemanticTypeName(eventModel);
        eventType.setSemanticTypeClassName(className);
        return eventType;
    }

    private static EventType createEventType(String eventModel, String eventClass, String eventId)
    {
        EventType eventType = createEventType(eventModel, eventClass);
        eventType.setEventId(eventId);
        return eventType;
    }

    public static EventType createEventType(String eventId)
    {
        EventType eventType = createEventType();
        eventType.setEventId(eventId);
        return eventType;
    }

    /**
     * Resolves an event id to a fully named descriptor in two registry steps: the id's prototype
     * supplies the model name, and that model's semantic type supplies the class name. A missing
     * prototype or a missing semantic type raises a plain Exception whose message names the event
     * id. The class itself is not loaded here.
     */
    public static EventType createEventType(SemanticTypeLookupContext context, String eventId) throws Exception
    {
        Prototype eventPrototype = context.lookupEventPrototype(eventId);
        if(eventPrototype==null)
            throw new Exception("Event prototype ["+eventId+"] does not exist.");

        //-------------------------------------------------------------------------------------------------------------
        // Retrieve model name from event's prototype.
        //-------------------------------------------------------------------------------------------------------------
        SemanticType semanticType = context.lookupSemanticType(eventPrototype.getModelName());

        if(semanticType==null)
            throw new Exception("Semantic type '"+eventPrototype.getModelName()+"' corresponding to event ["+eventId+"] not found.");
        else
            return createEventType(eventPrototype.getModelName(), semanticType.getClassName(), eventId);
    }

    /**
     * New instance on each call. resolveClass later follows its real type when one has been set,
     * and falls back to Object otherwise.
     */
    public static ObjectType createObjectType()
    {
        ObjectType objectType = new ObjectType();

        objectType.setSemanticTypeName("object");
        objectType.setSemanticTypeClassName(Object.class.getName());

        return objectType;
    }

    /**
     * Plain map descriptor with MapType's own defaults; createDataspaceMapType differs only in
     * pointing at the dataspace Map class.
     */
    public static MapType createMapType()
    {
        return new MapType();
    }

    public static MapType createDataspaceMapType()
    {
        MapType mapType = new MapType();
        mapType.setSemanticTypeClassName(com.alvitra.cli.ds.collection.Map.class.getName());

        return mapType;
    }

    public static QueueType createQueueType()
    {
        return new QueueType();
    }

    /**
     * Like createQueueType but bound to the dataspace Queue class. resolveBasicType picks this
     * form for dataspace queues and the plain form for other java.util.Queue implementations.
     */
    public static QueueType createDataspaceQueueType()
    {
        QueueType queueType = new QueueType();
        queueType.setSemanticTypeClassName(Queue.class.getName());

        return queueType;
    }

    /**
     * Wraps an element descriptor. Nesting gives multi-dimensional arrays, so int[][] resolves to
     * an array of an array of INT.
     */
    public static ArrayType createArrayType(Type<?> elementType) { return new ArrayType(elementType); }

    /**
     * The no-argument form leaves precision and scale to BigDecimalType's defaults.
     * convertFromEventPropertyType uses the two-argument form with values read from the actual
     * property value.
     */
    public static BigDecimalType createBigDecimalType()
    {
        return new BigDecimalType();
    }

    public static BigDecimalType createBigDecimalType(int precision)
    {
        return new BigDecimalType(precision);
    }

    public static BigDecimalType createBigDecimalType(int precision, int scale)
    {
        return new BigDecimalType(precision, scale);
    }

    /**
     * Uses only the declared field type, so a field declared as Object resolves to an object
     * descriptor whatever it holds at run time.
     */
    public static Type<?> resolveFieldType(Field field, SemanticTypeLookupContext context)
    {
        return resolveType(field.getType(), context);
    }

    /**
     * Unlike resolveType, this works from the object's runtime class and returns NULLTYPE, not
     * null, for a null object. Event objects additionally get their own event id copied onto the
     * descriptor.
     */
    public static Type<?> resolveObjectType(Object object, SemanticTypeLookupContext context)
    {
        if(object == null)
            return NULLTYPE;
        else
        {
            Type<?> type = resolveType(object.getClass(), context);

            // Event descriptors from resolveType come only from classes assignable to
            // ImmutableEventDatagram, so the cast below holds. resolveType built a fresh
            // EventType, so setting the id changes no shared descriptor.
            if(type!=null && type.getType()==Types.EVENT)
            {
                String eventId = ((ImmutableEventDatagram)object).getEventId();
                // Strips the "e.action." prefix, so an event id "e.action.Login" is stored as
                // "Login"; ids without the prefix are kept unchanged. The object's event id must
                // be non-null here.
                if(eventId.startsWith("e.action."))
                    eventId = eventId.substring("e.action.".length());
                ((EventType)type).setEventId(eventId);
            }

            return type;
        }
    }

    /**
     * Loads the class through the context, so the context must be non-null here, even though the
     * Class overload accepts a null one.
     */
    public static Type<?> resolveType(String clazzName, SemanticTypeLookupContext context) throws ClassNotFoundException
    {
        return resolveType(context.loadClass(clazzName), context);
    }

    /**
     * Returns null only for a null class. Arrays recurse on their component type. Other classes
     * try the basic mapping first; otherwise they get a new event, enum or semantic-type
     * descriptor named from the context's registry.
     */
    public static Type<?> resolveType(Class<?> clazz, SemanticTypeLookupContext context)
    {
        if(clazz == null)
            return null;
        else
            if(clazz.isArray())
            {
                Type<?> elementType = resolveType(clazz.getComponentType(), context);
                if(elementType == null)
                    return null;
                else
                    return createArrayType(elementType);
            }
            else
            {
                // The basic mapping is tried first, so any List, Set, Collection, Map or Queue
                // implementation gets a collection descriptor even when it would also qualify as
                // an event.
                Type<?> type = resolveBasicType(clazz);

                if(type!=null)
                    return type;
                else
                {
                    AbstractObjectType<?> fieldType;

                    if(ImmutableEventDatagram.class.isAssignableFrom(clazz))
                        fieldType = new EventType();
                    else if(clazz.isEnum())
                        fieldType = new EnumType();
                    else
                        fieldType = new SemanticTypeType();

                    fieldType.setSemanticTypeClassName(clazz.getName());

                    // The name is the registry's type name when the class is registered, and
                    // otherwise the fully qualified class name, e.g. an unregistered
                    // java.util.UUID gives "java.util.UUID". Without a context, the class name is
                    // always used.
                    if(context != null)
                    {
                        SemanticType semanticType = context.lookupSemanticTypeByClass(clazz.getName());

                        if(semanticType != null)
                            fieldType.setSemanticTypeName(semanticType.getTypeName());
                        else
                            fieldType.setSemanticTypeName(clazz.getName());
                    }
                    else
                        fieldType.setSemanticTypeName(clazz.getName());

                    return fieldType;
                }
            }
    }

    /**
     * Returns null for a null class; otherwise it returns the resolved descriptor's getName, with
     * the class name as a fallback.
     */
    public static String resolveTypeName(Class<?> clazz, SemanticTypeLookupContext context)
    {
        if(clazz == null)
            return null;
        else
        {
            Type<?> type = resolveType(clazz, context);

            return type != null ? type.getName() : clazz.getName();
        }
    }

    /**
     * Double-checked lazy creation: once the field is set, the unsynchronized read is cheap, and
     * the second check under the class lock stops two threads from each building a context. When
     * both runtime and client are active, the runtime context is used. If neither is active, the
     * field stays null, null is returned, and the next call tries again.
     */
    public static SemanticTypeLookupContext getCurrentSemanticTypeLookupContext()
    {
        if(currentSemanticTypeLookupContext == null)
            synchronized (TypeFactory.class)
            {
                if(currentSemanticTypeLookupContext == null)
                {
                    if (RuntimeState.isActive())
                        currentSemanticTypeLookupContext = new TriggerFunctionParserContextImpl(RuntimeContext.getInstance());
                    else
                        if (ClientState.isActive())
                            currentSemanticTypeLookupContext = new TriggerFunctionParserContextImpl(ClientContext.getInstance());
                }
            }

        return currentSemanticTypeLookupContext;
    }

    /**
     * Maps a class to a descriptor without any registry. Null gives NULLTYPE, void gives VOIDTYPE,
     * primitives and their boxes share one descriptor (int and Integer both give INT), and
     * anything unmatched gives null. BigDecimal, Object, map and queue classes get new instances;
     * the others get shared ones. Interface tests run in order: List, Set, Collection, dataspace
     * Map, java.util.Map, dataspace Queue, java.util.Queue. So LinkedList, though also a
     * java.util.Queue, gives LIST. Aspects is excluded from the Collection test and Facets from
     * the java.util.Map test.
     */
    public static Type<?> resolveBasicType(Class<?> clazz)
    {
        if(clazz == null)
            return NULLTYPE;
        else if(clazz.isArray())
        {
            // An array counts as basic only if its component does. String[] gives an array of
            // STRING, while an array of an unmapped class gives null.
            Type<?> elementType = resolveBasicType(clazz.getComponentType());

            if(elementType == null)
                return null;
            else
                return createArrayType(elementType);
        }
        else if(clazz == String.class)
            return STRING;
        else if(clazz == Integer.class || clazz == int.class)
            return INT;
        else if(clazz == Short.class || clazz == short.class)
            return SHORT;
        else if(clazz == Byte.class || clazz == byte.class)
            return BYTE;
        else if(clazz == Long.class || clazz == long.class)
            return LONG;
        else if(clazz == Float.class || clazz == float.class)
            return FLOAT;
        else if(clazz == Double.class || clazz == double.class)
            return DOUBLE;
        else if(clazz == BigDecimal.class)
            return createBigDecimalType();
        else if(clazz == BigInteger.class)
            return BIGINTEGER;
        else if(clazz == Boolean.class || clazz == boolean.class)
            return BOOLEAN;
        else if(clazz == Character.class || clazz == char.class)
            return CHAR;
        else if(clazz == Date.class)
            return DATE;
        else if(clazz == java.sql.Date.class)
            return SQL_DATE;
        else if(clazz == Timestamp.class)
            return SQL_TIMESTAMP;
        else if(clazz == Object.class)
            return createObjectType();
        else if(clazz == void.class)
            return VOIDTYPE;
        else
            if(List.class.isAssignableFrom(clazz))
                return LIST;
            else
                if(Set.class.isAssignableFrom(clazz))
                    return SET;
                else
                    if(Collection.class.isAssignableFrom(clazz) && clazz != Aspects.class)
                        return COLLECTION;
                    else
                        if(com.alvitra.cli.ds.collection.Map.class.isAssignableFrom(clazz))
                            return createDataspaceMapType();
                        else
                            if(java.util.Map.class.isAssignableFrom(clazz) && clazz != Facets.class)
                                return createMapType();
                            else
                                if(Queue.class.isAssignableFrom(clazz))
                                    return createDataspaceQueueType();
                                else
                                    if(java.util.Queue.class.isAssignableFrom(clazz))
                                        return createQueueType();
                                    else
                                        return null;
    }

    /**
     * Inverse of the resolvers. Scalar descriptors map to boxed classes (INT gives Integer, never
     * int) and NULLTYPE maps to null. LIST, SET, QUEUE and MAP map to fixed concrete classes. A
     * null descriptor, or any kind not listed, raises ClassNotFoundException; for a null
     * descriptor the message is "null".
     */
    public static Class<?> resolveClass(Type<?> type, SemanticTypeLookupContext context) throws ClassNotFoundException
    {
        if(type == null)
            throw new ClassNotFoundException("null");
        else
            switch(type.getType())
            {
                case STRING: return String.class;
                case INT: return Integer.class;
                case SHORT: return Short.class;
                case BYTE: return Byte.class;
                case LONG: return Long.class;
                case FLOAT: return Float.class;
                case DOUBLE: return Double.class;
                case BIGDECIMAL: return BigDecimal.class;
                case BIGINT: return BigInteger.class;
                case BOOLEAN: return Boolean.class;
                case CHAR: return Character.class;
                case DATE: return Date.class;
                case SQL_DATE: return java.sql.Date.class;
                case SQL_TIMESTAMP: return Timestamp.class;
                case VOID: return void.class;
                case NULLTYPE: return null;
                // An object descriptor with a known real type resolves recursively through that
                // type, so an object with real type INT gives Integer.
                case OBJECT:
                    if(((ObjectType)type).getRealType() != null)
                        return resolveClass(((ObjectType) type).getRealType(), context);
                    else
                        return Object.class;
                // A resolution failure is logged at debug level and swallowed. The class name, if
                // already set, is still loaded; otherwise the common ImmutableEventDatagram class
                // is returned.
                case EVENT:
                    try
                    {
                        ((EventType) type).resolveEventType(context);
                    }
                    catch(Exception exception)
                    {
                        Trace.logDebug(TypeFactory.class, "Failed to resolve event type for event ["+type+"]. Cause: "+exception.getMessage());
                    }
                    if(((EventType)type).getSemanticTypeClassName() != null)
                        return context.loadClass(((EventType)type).getSemanticTypeClassName());
                    else
                        return ImmutableEventDatagram.class;
                // Loads the recorded class through the context when a class name is present.
                case SEMANTIC_TYPE:
                case ENUM:
                    AbstractObjectType<?> semanticType = (AbstractObjectType<?>)type;
                    if(semanticType.getSemanticTypeClassName() != null)
                        return context.loadClass(semanticType.getSemanticTypeClassName());
                case ARRAY:
                    // Builds a zero-length array only to obtain its class. An array of INT gives
                    // Integer[].class because INT resolves to Integer, and nested arrays recurse
                    // once per dimension.
                    return Array.newInstance(resolveClass(((ArrayType)type).getElementType(), context), 0).getClass();
                case LIST: return ArrayList.class;
                case SET: return HashSet.class;
                case QUEUE: return ArrayBlockingQueue.class;
                case MAP: return HashMap.class;
                default:
                    throw new ClassNotFoundException(type.getName());
            }
    }

    /**
     * Maps a primitive class to its box, e.g. int to Integer. Non-primitive classes are returned
     * unchanged, and so is void, which is primitive but matches no branch.
     */
    public static Class<?> wrapPrimitive(Class<?> clazz)
    {
        if(!clazz.isPrimitive())
            return clazz;
        else
        {
            if(clazz == int.class)
                clazz = Integer.class;
            else
                if(clazz == short.class)
                    clazz = Short.class;
                else
                    if(clazz == byte.class)
                        clazz = Byte.class;
                    else
                        if(clazz == long.class)
                            clazz = Long.class;
                        else
                            if(clazz == float.class)
                                clazz = Float.class;
                            else
                                if(clazz == double.class)
                                    clazz = Double.class;
                                else
                                    if(clazz == boolean.class)
                                        clazz = Boolean.class;
                                    else
                                        if(clazz == char.class)
                                            clazz = Character.class;

            return clazz;
        }
    }

    /**
     * Only primitive arrays change: each element is copied into a new array of the boxed
     * component, so int[]{1, 2} becomes Integer[]{1, 2}. Any other array, including Integer[], is
     * returned as the same object. Since getClass on an object never reports a primitive class, a
     * non-array value comes back as passed.
     */
    public static Object wrapPrimitiveValue(Object value)
    {
        if(value == null)
            return null;
        else
        {
            Class<?> valueClazz = value.getClass();

            if(valueClazz.isArray())
            {
                Class<?> valueElementClass = valueClazz.getComponentType();

                if(valueElementClass.isPrimitive())
                {
                    Object result = Array.newInstance(wrapPrimitive(valueElementClass), Array.getLength(value));

                    // Array.get boxes each primitive element, and the recursive call returns that
                    // box unchanged.
                    for(int i=0; i<Array.getLength(value); i++)
                        Array.set(result, i, wrapPrimitiveValue(Array.get(value, i)));

                    return result;
                }
                else
                    return value;
            }
            else
                if(!valueClazz.isPrimitive())
                    return value;
                else
                    if(valueClazz == int.class)
                        return (Integer)value;
                    else
                        if(valueClazz == short.class)
                            return (Short)value;
                        else
                            if(valueClazz == byte.class)
                                return (Byte)value;
                            else
                                if(valueClazz == long.class)
                                    return (Long)value;
                                else
                                    if(valueClazz == float.class)
                                        return (Float)value;
                                    else
                                        if(valueClazz == double.class)
                                            return (Double)value;
                                        else
                                            if(valueClazz == boolean.class)
                                                return (Boolean)value;
                                            else
                                                if(valueClazz == char.class)
                                                    return (Character)value;
                                                else
                                                    return value;
        }
    }

    /**
     * Mirror of wrapPrimitiveValue for arrays with a non-primitive component: a new array of the
     * unboxed component class is filled element by element. So Integer[]{1, 2} becomes int[]{1,
     * 2}, and a String[] is copied into a new String[]. Primitive arrays are returned as is. For a
     * single boxed value, the Object return type boxes the unboxed result again, so an Integer
     * comes back as an equal Integer.
     */
    public static Object unwrapBoxerValue(Object value)
    {
        if(value == null)
            return null;
        else
        {
            Class<?> valueClazz = value.getClass();

            if(valueClazz.isArray())
            {
                Class<?> valueElementClass = valueClazz.getComponentType();

                if(!valueElementClass.isPrimitive())
                {
                    // When the component is a box, the elements must be non-null, since Array.set
                    // cannot store null into a primitive array and throws
                    // IllegalArgumentException.
                    Object result = Array.newInstance(unwrapBoxer(valueElementClass), Array.getLength(value));

                    for(int i=0; i<Array.getLength(value); i++)
                        Array.set(result, i, unwrapBoxerValue(Array.get(value, i)));

                    return result;
                }
                else
                    return value;
            }
            else
                if(valueClazz.isPrimitive())
                    return value;
                else
                    if(valueClazz == Integer.class)
                        return ((Integer)value).intValue();
                    else
                        if(valueClazz == Short.class)
                            return ((Short)value).shortValue();
                        else
                            if(valueClazz == Byte.class)
                                return ((Byte)value).byteValue();
                            else
                                if(valueClazz == Long.class)
                                    return ((Long)value).longValue();
                                else
                                    if(valueClazz == Float.class)
                                        return ((Float)value).floatValue();
                                    else
                                        if(valueClazz == Double.class)
                                            return ((Double)value).doubleValue();
                                        else
                                            if(valueClazz == Boolean.class)
                                                return ((Boolean)value).booleanValue();
                                            else
                                                if(valueClazz == Character.class)
                                                    return ((Character)value).charValue();
                                                else
                                                    return value;
        }
    }

    /**
     * Maps a box to its primitive, e.g. Integer to int. Primitives and all other classes,
     * including arrays and String, are returned unchanged.
     */
    public static Class<?> unwrapBoxer(Class<?> clazz)
    {
        if(clazz.isPrimitive())
            return clazz;
        else
        {
            if(clazz == Integer.class)
                clazz = int.class;
            else
                if(clazz == Short.class)
                    clazz = short.class;
                else
                    if(clazz == Byte.class)
                        clazz = byte.class;
                    else
                        if(clazz == Long.class)
                            clazz = long.class;
                        else
                            if(clazz == Float.class)
                                clazz = float.class;
                            else
                                if(clazz == Double.class)
                                    clazz = double.class;
                                else
                                    if(clazz == Boolean.class)
                                        clazz = boolean.class;
                                    else
                                        if(clazz == Character.class)
                                            clazz = char.class;

            return clazz;
        }
    }

    /**
     * Fits a value to a target class using the first rule that applies. If the classes are
     * identical, the value is returned. A primitive target whose box is the value's class, or a
     * primitive-array target, goes through unwrapBoxerValue. A primitive value whose box is the
     * target, or a primitive-array value, goes through wrapPrimitiveValue. Anything else is
     * returned untouched. For example, target int[] with Integer[]{3} gives int[]{3}, and target
     * Integer[] with int[]{3} gives Integer[]{3}.
     */
    public static Object wrapUnwrapValue(Class<?> toClazz, Object value)
    {
        if(value == null)
            return null;
        else
        {
            Class<?> valueClazz = value.getClass();

            if (toClazz == valueClazz)
                return value;
            else
                if (toClazz.isPrimitive() && TypeFactory.wrapPrimitive(toClazz) == valueClazz)
                    return TypeFactory.unwrapBoxerValue(value);
                else
                    if (toClazz.isArray() && toClazz.getComponentType().isPrimitive())
                        return TypeFactory.unwrapBoxerValue(value);
                    else
                        if (valueClazz.isPrimitive() && TypeFactory.wrapPrimitive(valueClazz) == toClazz)
                            return TypeFactory.wrapPrimitiveValue(value);
                        else
                            if (valueClazz.isArray() && valueClazz.getComponentType().isPrimitive())
                                return TypeFactory.wrapPrimitiveValue(value);
                            else
                                return value;
        }
    }

    /**
     * propertyType must be non-null, since switching on a null enum throws NullPointerException.
     * BigDecimal properties get precision and scale read from the actual value, and every property
     * kind not listed yields a new object descriptor.
     */
    public static Type<?> convertFromEventPropertyType(PropertyType propertyType, Object propertyValue)
    {
        switch(propertyType)
        {
            case Boolean: return TypeFactory.BOOLEAN;
            case Byte: return TypeFactory.BYTE;
            case Short: return TypeFactory.SHORT;
            case Integer: return TypeFactory.INT;
            case Long: return TypeFactory.LONG;
            case Float: return TypeFactory.FLOAT;
            case Double: return TypeFactory.DOUBLE;
            case BigDecimal: return createBigDecimalType(EventPropertyValidator.getBigDecimalPrecision(propertyValue),
                                                         EventPropertyValidator.getBigDecimalScale(propertyValue));
            case String: return TypeFactory.STRING;
            default: return TypeFactory.createObjectType();
        }
    }

    /**
     * Coerces a non-null value to the Java form of the property kind. Numbers are narrowed or
     * widened through Number; other values are parsed from toString, so bad text raises
     * NumberFormatException. Kinds not listed return the value unchanged, and a null value returns
     * null whatever the kind.
     */
    public static Object convertPropertyValue(PropertyType propertyType, Object value)
    {
        if(value == null)
            return value;
        else
            switch(propertyType)
            {
                // Boolean.valueOf accepts only "true", ignoring case, so any other text such as
                // "yes" or "1" gives false.
                case Boolean:
                    if(!(value instanceof Boolean))
                        value = Boolean.valueOf(value.toString());
                    break;
                // Narrowing keeps only the low bits and truncates fractions: Integer 300 becomes
                // Byte 44, and 3.9 becomes 3.
                case Byte:
                    if(value instanceof Number)
                        value = ((Number)value).byteValue();
                    else
                        value = Byte.valueOf(value.toString());
                    break;
                case Short:
                    if(value instanceof Number)
                        value = ((Number)value).shortValue();
                    else
                        value = Short.valueOf(value.toString());
                    break;
                case Integer:
                    if(value instanceof Number)
                        value = ((Number)value).intValue();
                    else
                        value = Integer.valueOf(value.toString());
                    break;
                case Long:
                    if(value instanceof Number)
                        value = ((Number)value).longValue();
                    else
                        value = Long.valueOf(value.toString());
                    break;
                case Float:
                    if(value instanceof Number)
                        value = ((Number)value).floatValue();
                    else
                        value = Float.valueOf(value.toString());
                    break;
                case Double:
                    if(value instanceof Number)
                        value = ((Number)value).doubleValue();
                    else
                        value = Double.valueOf(value.toString());
                    break;
                // A BigDecimal is kept as is, while other numbers pass through double. So Float
                // 0.1f becomes 0.10000000149011612, and a Long above 2^53 can lose its last
                // digits.
                case BigDecimal:
                    if(value instanceof BigDecimal)
                    { ; }// do nothing.
                    else if(value instanceof Number)
                        value = BigDecimal.valueOf(((Number)value).doubleValue());
                    else
                        value = new BigDecimal(value.toString());
                    break;
                case String:
                    if(!(value instanceof String))
                        value = value.toString();
                    break;
            }

        return value;
    }

    /**
     * Decimal integer literal: an optional sign, then either 0 or a digit run not starting with 0,
     * then an optional L suffix. "42", "-7" and "0L" match; "007" does not.
     */
    private static Pattern LONG_NUMBER_PATTERN = Pattern.compile("[-+]?((0[lL]?)|([1-9]{1}(\\d+)?[lL]?)){1}");
    /**
     * Decimal floating literal with optional sign, exponent and f/F/d/D suffix, e.g. "1.5", ".5",
     * "0.25f", "2e10" or "0d". It also matches plain integers such as "12", which is why
     * defineNumberType tries the integer pattern first.
     */
    private static Pattern DOUBLE_NUMBER_PATTERN = Pattern.compile("[-+]?((0[fFdD])|(\\.\\d+([eE][-+]?\\d+)?[fFdD]?)|(0\\.\\d+([eE][-+]?\\d+)?[fFdD]?)|(([1-9]{1})(\\d+)?(\\.\\d+)?([eE][-+]?\\d+)?[fFdD]?)){1}");
    /**
     * Hex literal with a lowercase 0x prefix, at least one hex digit and an optional L suffix,
     * e.g. "0x1F" or "0xffL". No sign is allowed, and "0X1F" does not match.
     */
    private static Pattern HEX_PATTERN = Pattern.compile("0x([0-9]|[a-f]|[A-F])+[lL]?");

    /**
     * Classifies literal text as INT, LONG, FLOAT or DOUBLE from its shape and suffix, or returns
     * null if it is not a number. Order matters: "12" fits both decimal patterns and must become
     * INT, so the integer pattern is tried first. Only the suffix decides int versus long, never
     * the magnitude, so "99999999999" is reported as INT.
     */
    public static Type<?> defineNumberType(String value)
    {
        if(LONG_NUMBER_PATTERN.matcher(value).matches())
        {
            if(value.endsWith("L") || value.endsWith("l"))
                return LONG;
            else
                return INT;
        }
        else
            if(isHex(value))
            {
                // Hex literals also take their width from the suffix alone: "0xFFL" gives LONG,
                // "0xFF" gives INT.
                if (value.endsWith("L") || value.endsWith("l"))
                    return LONG;
                else
                    return INT;
            }
            else if(DOUBLE_NUMBER_PATTERN.matcher(value).matches())
            {
                // "1.5f" gives FLOAT; a trailing d or D, or no suffix, as in "1.5", gives DOUBLE.
                if(value.endsWith("f") || value.endsWith("F"))
                    return FLOAT;
                else
                    return DOUBLE;
            }
            else
                return null;
    }

    public static boolean isHex(String value)
    {
        return HEX_PATTERN.matcher(value).matches();
    }

    /**
     * Converts hex text with a lowercase 0x prefix to a long by summing each digit times a power
     * of 16, walking from the last digit back to just after "0x". A trailing L is dropped by
     * shortening the scanned length. For "0x1F", 'F' gives 15 times 16^0 and '1' gives 1 times
     * 16^1, for a total of 31. Text not starting with "0x" raises NumberFormatException; isHex is
     * the check for the remaining characters.
     */
    public static long fromHex(String value)
    {
        if(!value.startsWith("0x"))
            throw new NumberFormatException("Wrong hex value '"+value+"'.");

        long result = 0;
        int length = value.length();

        if(value.endsWith("l") || value.endsWith("L"))
            length--;

        // The exponent is length minus i, so the last kept digit gets 16^0, and each step left
        // multiplies its weight by 16.
        for(int i=length; i>2; i--)
        {
            // Offset that maps '0'-'9', 'A'-'F' and 'a'-'f' to their digit value; any other character counts as zero.
            char c = (value.charAt(i-1) <= '9')?'0':((value.charAt(i-1) <= 'F')?'7':((value.charAt(i-1) <= 'f')?'W':value.charAt(i-1)));
            result += (long)(byte)(value.charAt(i-1) - c) * (long)Math.pow(16, length -i);
        }

        // TODO: add overflow check.

        return result;
    }

    /**
     * True only for object descriptors; null gives false.
     */
    public static boolean isObjectType(Type<?> type)
    {
        return (type!=null && type.getType()==Types.OBJECT);
    }

    /**
     * Returns the kind of an object descriptor's real type, or null when the descriptor is not an
     * object or has no real type set. Only one level is unwrapped, so a real type that is itself
     * an object gives OBJECT.
     */
    public static Types unwrapObjectType(Type<?> type)
    {
        if(isObjectType(type) && ((ObjectType)type).getRealType()!=null)
            return ((ObjectType)type).getRealType().getType();
        else
            return null;
    }

    /**
     * Counts String and Class as primitive, along with true primitives and their boxes.
     * Integer.class gives true through unwrapBoxer, java.util.Date gives false, and void.class,
     * being primitive to the JVM, gives true.
     */
    public static boolean isPrimitive(Class clazz)
    {
        return clazz.isPrimitive() || clazz.equals(String.class) || clazz.equals(Class.class) || unwrapBoxer(clazz).isPrimitive();
    }

}
