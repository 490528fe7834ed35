package com.alvitra.omf.xml;

import com.alvitra.Trace;
import com.alvitra.cli.ClientContext;
import com.alvitra.cli.ClientState;
import com.alvitra.lib.utils.JVM;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.AbstractSerializerFactory;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.serializer.SerializerUtils;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.mapper.Mapper;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sef.dispatcher.AbstractOMFManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A process-wide singleton holding named XML serializers and a map from event id to serializer
 * name. Aliasing calls are passed to the alias manager given at construction.
 */
public class XSerializerFactory extends AbstractSerializerFactory implements SerializerFactory, AliasManager {

    private static final String FACTORY_NAME = "XSerializer";

    private static XSerializerFactory instance = null;

    /**
     * Both maps are plain HashMaps; every method that reads or writes serializers or
     * xProtoRegistry is synchronized on the instance, except the constructor, which runs before
     * the instance is published.
     */
    private transient Map<String, XSerializer> serializers = new HashMap<String, XSerializer>();
    private transient Map<String, String> xProtoRegistry = new HashMap<String, String>();

    //
    // ================================================================
    // LIFECYCLE METHODS
    // ================================================================
    //

    /***************************************************************************
     * Get the singleton instance of this class.
     *
     * @return Returns a reference to the singleton instance of this class.
     **************************************************************************/
    public static XSerializerFactory getInstance() {

        // Just to be sure
        XSerializerFactory.init(null, null);
        // This can be null if destroy runs on another thread between the init call above and this
        // read.
        return XSerializerFactory.instance;
    }

    /***************************************************************************
     * Initialize the aliasing handler. This method creates the singleton instance once.
     * 
     * @param factoryManager the factoryManager executing this call. This is passed on to the aliasers when the class is
     *        initialized for the first time.
     * @param aliasManager the Alias Manager that handles Alias definitions for Serializers.
     **************************************************************************/
    protected static void init(AbstractOMFManager factoryManager, ObjectMediationAliasManager aliasManager) {

        // Double-checked creation: the first caller's arguments build the instance and later
        // arguments are ignored. getInstance passes nulls, so calling it before the real init
        // builds a factory with no manager. The check outside the lock reads a field that is not
        // volatile.
        if (XSerializerFactory.instance == null) {
            synchronized (XSerializerFactory.class) {
                if (XSerializerFactory.instance == null) {
                    XSerializerFactory.instance = new XSerializerFactory(factoryManager, aliasManager);
                }
            }
        }
    }

    /***************************************************************************
     * Create a new instance of this factory. This constructor is private because there is only one instance of this
     * factory. The instance is stored in a static reference that is returned by the getInstance() method.
     *
     * This method initializes the alias table and creates the default serializer.
     *
     * @param factoryManager the factoryManager executing this call. This is passed on to the aliasers when the class is
     *        initialized for the first time.
     * @param aliasManager the Alias Manager that handles Alias definitions for this Serializer Factory.
     *
     * @throws RuntimeException if initialization fails for any reason
     **************************************************************************/
    private XSerializerFactory(AbstractOMFManager factoryManager, ObjectMediationAliasManager aliasManager) {

        // The parent stores the alias manager that both the system alias calls and the default
        // serializer below use.
        super(factoryManager, aliasManager);

        try {

            // Initialize the system aliases
            SerializerUtils.addSysAliases(this.aliasManager);
            SerializerUtils.addSysTypeAliases(this.aliasManager);
        }
        catch (Throwable x) {

            // Any failure, including Errors, becomes unchecked, so init and getInstance never
            // return a half-built factory.
            throw new RuntimeException("Initialization of XSerializerFactory failed.", x);
        }

        // Create a new default serializer based on the alias manager.
        // This will be exposed as sys$serializer
        XSerializer serializer = new XSerializer(null, (ClassLoader) null, this.aliasManager);
        // The name must match the key used by getDefaultSerializer; with any other name the
        // default lookup returns null.
        serializer.setName("sys$serializer");
        // The default serializer writes the type attribute "class" under the name "SemanticType".
        serializer.mapAttribute("SemanticType", "class");
        // Unlike the createSerializer paths, this put skips the putSerializer field omission and
        // does not hold the lock.
        serializers.put("sys$serializer", serializer);

        // Log that the factory is initialized
        Trace.logInfo(XSerializerFactory.class, "XSerializer Factory initialized.");
    }

    //
    // ================================================================
    // OBJECT SERIALIZATION/DeSERIALIZATION METHODS
    // ================================================================
    //

    /***********************************************************************
     * Create a new XSerializer. The serializer is initialized using the
     * default alias manager.
     *
     * @param serializerName the name of the new serializer.
     *
     * @return the serializer instance to create.
     **********************************************************************/
    public XSerializer createSerializer(String serializerName) {

        XSerializer serializer = new XSerializer(null, (ClassLoader) null, aliasManager);
        // Every createSerializer overload finishes here, so a serializer given an existing name
        // replaces the old one without destroying it.
        return putSerializer(serializer, serializerName);
    }

    /***********************************************************************
     * Create a new XSerializer. The serializer is initialized using the
     * default alias manager.
     *
     * @param serializerName the name of the new serializer.
     * @param attributeMapper the name coder to use for name encoding.
     *
     * @return the serializer instance to create.
     **********************************************************************/
    public XSerializer createSerializer(String serializerName, XmlFriendlyNameCoder attributeMapper) {

        XSerializer serializer = new XSerializer(attributeMapper, (ClassLoader) null, aliasManager);
        return putSerializer(serializer, serializerName);
    }

    /***********************************************************************
     * Create a new XSerializer that uses another alias manager.
     *
     * @param serializerName the name of the new serializer.
     * @param aliasManager the alias manager to use for initializing the serializer.
     *
     * @return the serializer instance to create.
     **********************************************************************/
    public XSerializer createSerializer(String serializerName, ObjectMediationAliasManager aliasManager) {

        XSerializer serializer = new XSerializer(null, (ClassLoader) null, aliasManager);
        return putSerializer(serializer, serializerName);
    }

    /***********************************************************************
     * Create a new XSerializer that uses another class loader.
     *
     * @param serializerName the name of the new serializer.
     * @param classLoader the custom class loader to use for initializing the serializer.
     *
     * @return the serializer instance to create.
     **********************************************************************/
    public XSerializer createSerializer(String serializerName, ClassLoader classLoader) {

        XSerializer serializer = new XSerializer(null, classLoader, aliasManager);
        return putSerializer(serializer, serializerName);
    }

    /***********************************************************************
     * Create a new XSerializer with a custom class loader and an attribute mapper.
     *
     * @param serializerName the name of the new serializer.
     * @param attributeMapper the name coder to use for name encoding.
     * @param classLoader the custom class loader to use for initializing the serializer.
     * @param aliasManager the alias manager used to alias semantic types.
     *
     * @return the serializer instance to create.
     **********************************************************************/
    public XSerializer createSerializer(String serializerName, XmlFriendlyNameCoder attributeMapper,
                                        ClassLoader classLoader, ObjectMediationAliasManager aliasManager) {

        XSerializer serializer = new XSerializer(attributeMapper, classLoader, aliasManager);
        return putSerializer(serializer, serializerName);
    }

    /***********************************************************************
     * Create a new XSerializer with any passed in strategies for marshalling.
     *
     * @param aSerializerName the name of the new serializer.
     * @param aReflectionProvider the reflection provider to use to instantiate instances of classes.
     * @param aDriver the stream driver writing the serialized form of objects.
     * @param aClassLoader the custom class loader to use for initializing the serializer.
     * @param aMapper the mapper providing name aliases for marshalling.
     * @param aConverterLookup the lookup providing XConverters for marshalling and unmarshalling.
     * @param aConverterRegistry the registry where XConverters are registered for marshalling and unmarshalling.
     * @param anAliasManager the alias manager used to alias semantic types.
     *
     * @return the serializer instance to create.
     **********************************************************************/
    public XSerializer createSerializer(String aSerializerName, ReflectionProvider aReflectionProvider,
                                        HierarchicalStreamDriver aDriver, ClassLoader aClassLoader,
                                        Mapper aMapper, ConverterLookup aConverterLookup,
                                        ConverterRegistry aConverterRegistry,
                                        ObjectMediationAliasManager anAliasManager) {

        // Both the mapper and the converter lookup and registry come from the caller, unlike the
        // other overloads.
        XSerializer serializer = new XSerializer(aReflectionProvider, aDriver, aClassLoader, aMapper, aConverterLookup,
                aConverterRegistry, anAliasManager);
        return putSerializer(serializer, aSerializerName);
    }

    /***********************************************************************
     * Create a new XSerializer with a custom reflection provider, stream driver, class loader and alias manager.
     *
     * @param aSerializerName the name of the new serializer.
     * @param reflectionProvider the reflection provider to use to instantiate instances of classes.
     * @param driver the stream driver writing the serialized form of objects.
     * @param classLoader the custom class loader to use for initializing the serializer.
     * @param aliasManager the alias manager used to alias semantic types.
     *
     * @return the serializer instance to create.
     **********************************************************************/
    public XSerializer createSerializer(String aSerializerName, ReflectionProvider reflectionProvider,
                                        HierarchicalStreamDriver driver, ClassLoader classLoader,
                                        ObjectMediationAliasManager aliasManager) {

        // The null fills the mapper argument of another constructor, so that constructor supplies
        // its own mapper.
        XSerializer serializer = new XSerializer(reflectionProvider, driver, classLoader, null, aliasManager);
        return putSerializer(serializer, aSerializerName);
    }

    /***********************************************************************
     * Put a serializer in the internal serializers table.
     *
     * @param serializer the serializer to put in the list.
     * @param serializerName - the name of the serializer to put in the list.
     *
     * @return returns the serializer inserted into the table.
     **********************************************************************/
    private synchronized XSerializer putSerializer(XSerializer serializer, String serializerName) {

      // If 1.7 suppress incompatible 1.7 'suppressedExceptions' field on all
      // exceptions when we do not want to serialize them
      if (JVM.is1_7()) serializer.omitField(Throwable.class, "suppressedExceptions");

      // The name is set before the put so the stored serializer always knows the key it is stored
      // under.
      serializer.setName(serializerName);
      // Using "sys$serializer" as the name here replaces the default serializer that
      // getDefaultSerializer and getXMLEventSerializer return.
      serializers.put(serializerName, serializer);
      return serializer;
    }

    /***********************************************************************
     * Return the default ObjectMediationSerializer instance.
     *
     * @return Returns the default ObjectMediationSerializer instance.
     **********************************************************************/
     public XSerializer getDefaultSerializer() {

        // This returns null after destroy, or if the default entry was discarded.
        return this.lookupSerializer("sys$serializer");
     }

    /***********************************************************************
     * Remove a serializer from the list.
     *
     * @param serializerName the name of the serializer to remove.
     **********************************************************************/
    public synchronized void discardSerializer(String serializerName) throws FactoryManagerException {

        // Remove and null check happen in one step under the lock, so two callers cannot both
        // destroy the same serializer.
        XSerializer serializer = serializers.remove(serializerName);

        if (serializer == null) {
            // An unknown name fails with 3040, the same code used when a registered event points
            // to a missing serializer.
            throw new FactoryManagerException(3040,
                    "XML serializer '" + serializerName + "' does not exist.");
        }
        else {

            // Destroy the serializer marking it as invalid
            serializer.destroy();
        }
    }

    /***************************************************************************
     * Register an XML Event. The event is registered to a specific XSerializer within this Factory. If a
     * serializer with serializerName is not found an exception is thrown.
     * 
     * @param eventId the event's unique name.
     * @param serializerName the name of the serializer for this event.
     **************************************************************************/
    public synchronized void registerXMLEvent(String eventId, String serializerName) throws FactoryManagerException {

        // The context is checked before any argument validation, so an invalid context fails
        // before bad arguments are reported.
        checkContext();

        if (eventId == null || eventId.isEmpty()) {
            throw new FactoryManagerException(3004, "Event id is null or empty.");
        }

        if (serializerName == null || serializerName.isEmpty()) {
            throw new FactoryManagerException(3004,
                    "Serializer name is null or empty.");
        }

        // The serializer must exist when the event is registered; discarding it later is not
        // checked, and getXMLEventSerializer then fails with 3040.
        if (!serializers.containsKey(serializerName)) {
            throw new FactoryManagerException(3040,
                    "XML serializer '" + serializerName + "' does not exist.");
        }

        // Registering the same id again is rejected instead of rebinding it; unregister first to
        // move an event to another serializer.
        if (xProtoRegistry.containsKey(eventId)) {
            throw new FactoryManagerException(3041,
                    "XML Event [" + eventId + "] already registered.");
        }

        // Verify that the event prototype is of the correct model
        Prototype proto;
        // If neither runtime nor client state is active, the cache stays null and the prototype
        // checks are skipped, so any id is accepted.
        DatagramPrototypeCache prototypeCache = null;
        if (RuntimeState.isActive()) {
            prototypeCache = RuntimeContext.getInstance().getDatagramPrototypeCache();
        }
        else  if (ClientState.isActive()) {
            prototypeCache = ClientContext.getInstance().getDatagramPrototypeCache();
        }
      
        if (prototypeCache != null) {
            proto = prototypeCache.lookupPrototype(eventId);
            if (proto == null) {
                // Thrown when the lookup finds no prototype, despite the wording of the message.
                throw new FactoryManagerException(5031, 
                                                  ErrorMessages.format("Event prototype [%1$s] already exists.", eventId));
            }
            // Only prototypes of model "XMLEvent" may be bound to an XML serializer; other models
            // fail with 5029.
            if (!proto.getModelName().equals("XMLEvent")) {
                throw new FactoryManagerException(5029, 
                                                  ErrorMessages.format("Event prototype model '%1$s' is invalid.", proto.getModelName()));
            }
        }

        // Map this XML Semantic Type to use this serializer.
        xProtoRegistry.put(eventId, serializerName);
    }

    /***************************************************************************
     * Unregister an XML Event. If the event is not registered an exception is thrown.
     * 
     * @param eventId the event's unique name.
     **************************************************************************/
    public synchronized void unregisterXMLEvent(String eventId) throws FactoryManagerException {

        if (eventId == null || eventId.isEmpty()) {
            throw new FactoryManagerException(3004, "Event id is null or empty.");
        }

        if (!xProtoRegistry.containsKey(eventId)) {
            throw new FactoryManagerException(3042,
                    "XML Event [" + eventId + "] is not registered.");
        }

        // The mapped serializer stays in the factory; only the event binding is dropped.
        xProtoRegistry.remove(eventId);
    }

    /***************************************************************************
     * Query whether an XML event is registered.
     * 
     * @param eventId the event id to match.
     *
     * @return true if the event type is registered.
     **************************************************************************/
    public synchronized boolean isXMLEventRegistered(String eventId) {

        return xProtoRegistry.containsKey(eventId);
    }

    /***************************************************************************
     * Query the XMLEventSerializer to use for an event.
     * 
     * @param eventId the event id to lookup.
     *
     * @return the serializer use for the event.
     **************************************************************************/
    public synchronized XSerializer getXMLEventSerializer(String eventId) throws FactoryManagerException {

        if (eventId == null || eventId.isEmpty()) {
            throw new FactoryManagerException(3004, "Event id is null or empty.");
        }

        XSerializer serializer;

        // Events that were never registered fall back to the default serializer instead of
        // failing.
        if (xProtoRegistry.containsKey(eventId)) {
            String serializerName = xProtoRegistry.get(eventId);
            if (serializers.containsKey(serializerName)) {
                serializer = serializers.get(serializerName);
            }
            else {
                throw new FactoryManagerException(3040,
                        "XML serializer '" + serializerName + "' does not exist.");
            }
        }
        else {
            serializer = getDefaultSerializer();
        }

        return serializer;
    }

    //
    // ================================================================
    // ALIASING METHODS
    // ================================================================
    //

    /***********************************************************************
     * Alias a semantic type.
     *
     * @param stype - the semantic type to alias.
     **********************************************************************/
    public void alias(SemanticType stype) throws FactoryManagerException {

        // Every alias method does nothing, or returns false, null or an empty list, when there is
        // no alias manager.
        if (aliasManager != null) {
            aliasManager.alias(stype);
        }
    }

    /***********************************************************************
     * Alias a semantic type. The alias passed is the semantic type name to alias and the aliased type is
     * the class passed.
     *
     * @param stype - the semantic type to alias.
     * @param type - the class the semantic type resolves to.
     **********************************************************************/
    public void alias(String stype, Class type) throws FactoryManagerException {

        if (aliasManager != null) {
            aliasManager.alias(stype, type);
        }
    }

    /***********************************************************************
     * Alias a primitive type. The alias passed is the semantic type name
     * for the semantic type and the aliased type is the same for the class;
     *
     * @param stype - the semantic type to alias.
     **********************************************************************/
    public void aliasImmutableType(SemanticType stype) throws FactoryManagerException {

        if (aliasManager != null) {
            aliasManager.aliasImmutableType(stype);
        }
    }

    /***********************************************************************
     * Alias a primitive type. The alias passed is the semantic type name
     * for the semantic type and the aliased type is the same for the class;
     *
     * @param type - the class to alias.
     **********************************************************************/
    public void aliasImmutableType(Class type) {

        if (aliasManager != null) {
            aliasManager.aliasImmutableType(type);
        }
    }

    /***********************************************************************
     * Is the immutable type the passed class aliased? Note that we assume that the
     * immutable type for this class has the same name as the alias.
     *
     * @param type the class to check for aliasing
     *
     * @return returns true if the type is aliased to its class name, false
     * otherwise.
     **********************************************************************/
    public boolean isImmutableTypeAliased(Class type) {

      if (aliasManager != null) {
        return aliasManager.isImmutableTypeAliased(type);
      }
      else {
        return false;
      }
    }

    /***********************************************************************
     * Delete a semantic type alias.
     *
     * @param stype - the semantic type.
     **********************************************************************/
    public void unalias(SemanticType stype) throws FactoryManagerException {

        if (aliasManager != null) {
            aliasManager.unalias(stype);
        }
    }

    /***********************************************************************
     * Delete an alias.
     *
     * @param stype - the semantic type name.
     **********************************************************************/
    public void unalias(String stype) throws FactoryManagerException {

        if (aliasManager != null) {
            aliasManager.unalias(stype);
        }
    }

    /***********************************************************************
     * Is the semantic type aliased in this factory.
     *
     * @param stype the semantic type name to lookup.
     *
     * @return returns true if the lookup is successful, false otherwise. A
     * false value does not imply that the semantic type is not defined, but
     * rather that it is not defined *in this factory*. Another factory may exist
     * that resolves the semantic type.
     **********************************************************************/
    public boolean isAliased(String stype) {

        return (aliasManager != null && aliasManager.isAliased(stype)) ? true : false;
    }

    /***********************************************************************
     * Is the class type aliased in this factory.
     *
     * @param type the type name to lookup.
     *
     * @return returns true if the lookup is successful, false otherwise. A
     * false value does not imply that the semantic type is not defined, but
     * rather that it is not defined *in this factory*. Another factory may exist
     * that resolves the semantic type.
     **********************************************************************/
    public boolean isAliased(Class type) {

        return (aliasManager != null && aliasManager.isAliased(type)) ? true : false;
    }

    /***********************************************************************
     * This method is used to determine if a class is aliased.
     *
     * @param classname the name of the class to query upon.
     *
     * @return returns true if the class is aliased at present, false otherwise.
     **********************************************************************/
     public boolean isClassAliased(String classname) {

        // Unlike the other alias methods, this one has no null check on aliasManager.
        return aliasManager.isClassAliased(classname);
     }

    /***********************************************************************
     * List all aliases.
     *
     * @return Returns a list of all aliases.
     **********************************************************************/
    public List<String> listAliases() {

        if (aliasManager != null) {
            return aliasManager.listAliases();
        }
        return new ArrayList<String>();
    }

    /***********************************************************************
     * Resolve a class to its alias.
     *
     * @param type the class type to resolve.
     *
     * @return the semantic type if lookup successful, null otherwise.
     **********************************************************************/
    public String lookup(Class type) {

        if (aliasManager != null) {
            return aliasManager.lookup(type);
        }
        return null;
    }

    /***********************************************************************
     * Lookup an alias.
     *
     * @param stype the semantic type name to lookup.
     *
     * @return the alias for the class, null otherwise.
     **********************************************************************/
    public String lookup(String stype) {

        if (aliasManager != null) {
            return aliasManager.lookup(stype);
        }
        return null;
    }

    /***********************************************************************
     * Resolve an alias to a class name. This method is called by the aliasing
     * mapper at runtime to resolve aliases to Java class types. This method
     * must return a value for any valid Java type name.
     *
     * @param typeName the name of the class to resolve.
     *
     * @return the resolved class name; null if the alias should not be mapped.
     **********************************************************************/
    public String resolveClass(String typeName) {

        if (aliasManager != null) {
            return aliasManager.resolveClass(typeName);
        }
        return null;
    }

    /**
     * Lookup the semantic type for an alias.
     *
     * @param alias the alias to look up.
     *
     * @return the semantic type, or null if there is no alias manager.
     **/
    public SemanticType lookupSemanticType(String alias) {

        if (aliasManager != null) {
            return aliasManager.lookupSemanticType(alias);
        }
        return null;
    }

    //
    // ================================================================
    // UTILITY METHODS
    // ================================================================
    //

    /***********************************************************************
     * Return an XSerializer instance
     *
     * @param serializer the name of the serializer to return.
     *
     * @return the named serializer, or null if it does not exist.
     **********************************************************************/
    public synchronized XSerializer lookupSerializer(String serializer) {

        // serializers is null only after destroy, so lookups on a destroyed factory return null.
        if (serializers != null) {
            return serializers.get(serializer);
        }
        else {
            return null;
        }
    }

    /***********************************************************************
     * Return a list of serializer in the factory.
     *
     * @return returns a list of serializers.
     **********************************************************************/
    public synchronized List<String> listSerializers() {

        // A copy of the names, so callers can walk it while serializers are added or removed.
        return new ArrayList<String>(serializers.keySet());
    }

    /***********************************************************************
     * Destroy the serializer factory. Marks this instance as invalid; a new
     * one must be created through the init() method.
     **********************************************************************/
     public synchronized void destroy() {

        // Drop all serializers
        List<String> serializers = new ArrayList<String>(this.serializers.keySet());
        for (String serializer : serializers) {
          try {
            discardSerializer(serializer);
          }
          catch (FactoryManagerException ex) {
            // Trace and suppress to allow to remove other serializers
            Trace.logException(this, ex, true);
          }
        }
        // After this, createSerializer and the other map-based methods fail on the null map, while
        // lookupSerializer returns null.
        this.serializers = null;
        // Clearing the static lets the next init or getInstance build a fresh factory; callers
        // still holding this instance keep a dead one.
        XSerializerFactory.instance = null;
     }

    /***********************************************************************
     * Return the name of this factory.
     **********************************************************************/
    public String getName() {

        return FACTORY_NAME;
    }

}
