/*
 * Abstract base for datagram factories: a subclass registers template datagrams keyed by simple
 * class name, and these templates define the models the factory supports and the semantic types it
 * publishes. Event prototypes are bound in a repository namespace owned by the factory and
 * mirrored in a prototype cache, which is filtered by ancestorType when listing. Construction runs
 * init(String, String), which calls the subclass's addDatagramEntries; init() then requires a
 * context, sets up serializers and loads the stored prototypes. Loading recovers from failed
 * deserialization where it can, invalidates or junks broken artifacts and synchronizes serial
 * versions. New events come from cached prototypes or from clones of templates whose event state
 * is reset.
 */
package com.alvitra.sdo;

import com.alvitra.Trace;
import com.alvitra.cli.ClientState;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.SerializerSupport;
import com.alvitra.omf.SerializerSupportException;
import com.alvitra.omf.xml.XSerializerException;
import com.alvitra.omf.xml.XSerializerRuntimeException;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.repository.types.TypeNamingException;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.security.cipher.DefaultCipherSuite;
import com.alvitra.sdo.security.cipher.EventDatagramCipherSuite;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricEventSinkException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.dispatcher.AbstractDatagramFactoryHelper;
import com.alvitra.sef.dispatcher.ReservedSubjects;
import com.alvitra.sef.utils.RepositoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class
IAbstractDatagramFactory extends AbstractDatagramFactoryHelper
                         implements DatagramFactory, SerializerSupport
{
    //
    //  PROTECTED FIELDS
    //
    protected String factoryName = "";
    /**
     * Ancestor name given to every supported semantic type; cache lookups such as listEventIds and
     * getPrototypes use it to pick this factory's prototypes.
     */
    protected String ancestorType = "";
    /**
     * Instance field returned by getSerialVersionUID; the three-argument constructor replaces the
     * default before init runs.
     */
    protected long serialVersionUID = 9969000000302071L;
    /**
     * Class name only; getCipherSuite builds a new instance from it on each call.
     */
    protected String cipherSuite = DefaultCipherSuite.class.getName();
    /**
     * Model names (simple class names) filled from the datagram entries; addSupportedModel appends
     * without a duplicate check, so listPrototypeModels shows a name once per add.
     */
    protected List<String> supportedTypeModel = new ArrayList<String>();
    /**
     * Must be set through setPrototypeCache before prototypes are loaded, registered-checked or
     * looked up, because those paths dereference it without a null check.
     */
    protected transient DatagramPrototypeCacheImpl prototypeCache;

    //
    //  PRIVATE FIELDS
    //
    private transient Map<String, DatagramEntry> entries;

    /**
     * Runs init from the constructor, so the subclass's addDatagramEntries executes before the
     * subclass's own field initializers and constructor body have run.
     */
    protected IAbstractDatagramFactory(String factoryName, String ancestorType)
    {
        this.init(factoryName, ancestorType);
    }

    protected IAbstractDatagramFactory(String factoryName, String ancestorType,
                                       long serialVersionUID)
    {
        // Assigned before init so that anything init triggers already sees the requested version.
        this.serialVersionUID = serialVersionUID;
        this.init(factoryName, ancestorType);
    }

    /* ----------------------------------------------------------
     *  Sets the factory name and ancestor type and initializes
     *  the datagram entries and supported models.
     */
    protected void
    init(String factoryName, String ancestorType)
    {
        // The name is set first because getPrototypeNamespace and log messages use it;
        // initSupportedModels must follow initDatagramEntries because it reads the models from the
        // fresh entries.
        this.factoryName = factoryName;
        this.ancestorType = ancestorType;
        this.initDatagramEntries();
        this.initSupportedModels();
    }

    /* ----------------------------------------------------------
     *  Initialization method
     */
    protected void
    init()
        throws DatagramFactoryException

    {
        // The fabric context is inherited from the helper superclass and is needed later for
        // semantic type and class loader lookups, so its absence fails immediately with code 5072.
        if(super.context == null)
        {
            throw new DatagramFactoryException(
                5072,
                "Initialization of " + factoryName + " failed. " +
                "Cause: Fabric Context is 'null'.");
        }

        try
        {
            // Any failure while setting up serializers, checked or unchecked, is wrapped as code
            // 5072 and stops prototype loading.
            this.initSerializers();
        }
        catch(Exception ex)
        {
            throw new DatagramFactoryException(
                5072, ex);
        }

        // Reached only if serializer setup succeeded; its own DatagramFactoryException propagates
        // unchanged.
        this.initPrototypes();
    }

    /* ==========================================================
     *  ImmutableEventDatagram Entries
     */
    protected final static class
    DatagramEntry
    {
        /**
         * Template instance used as the clone source by newEventInstance(SemanticType); its simple
         * class name is the entry key and model name.
         */
        ImmutableEventDatagram datagram;
        String description;
        String prototypeEventId;

        /**
         * Package-visible constructor; entries are created only through addDatagramEntry.
         */
        DatagramEntry(ImmutableEventDatagram datagram, String description, String prototypeEventId)
        {
            this.datagram = datagram;
            this.description = description;
            this.prototypeEventId = prototypeEventId;
        }

        public String getModel()
        {
            // For a class com.x.FooEvent this yields "FooEvent", the same string used as map key,
            // supported model and semantic type name.
            return datagram.getClass().getSimpleName();
        }

        public String getDescription()
        {
            return description;
        }

        public String getPrototypeEventId()
        {
            return prototypeEventId;
        }
    }

    /**
     * Replaces the entry map and asks the subclass to fill it; any entries added earlier are
     * discarded.
     */
    protected final void
    initDatagramEntries()
    {
        this.entries = new HashMap<String, DatagramEntry>();
        this.addDatagramEntries();
    }

    /**
     * Subclasses call addDatagramEntry here for each datagram class they handle; it runs during
     * construction.
     */
    protected abstract void
    addDatagramEntries();


    protected final void
    addDatagramEntry(ImmutableEventDatagram datagram, String description, String prototypeEventId)
    {
        // A later entry whose datagram has the same simple class name overwrites the earlier one.
        this.entries.put(datagram.getClass().getSimpleName(),
                         new DatagramEntry(datagram, description, prototypeEventId));
    }

    protected final void
    addDatagramEntry(ImmutableEventDatagram datagram, String description)
    {
        // Default prototype event id: a FooEvent datagram gets "e.prototype.FooEvent".
        addDatagramEntry(datagram, description, "e.prototype." + datagram.getClass().getSimpleName());
    }

    protected final Map<String, DatagramEntry>
    getDatagramEntries()
    {
        // Rebuilds the map lazily when the transient field is null, which also reruns
        // addDatagramEntries.
        if(this.entries == null)
            this.initDatagramEntries();

        return this.entries;
    }

    protected final void
    initSupportedModels()
    {
        // HashMap iteration order is unspecified, so models are appended in no fixed order;
        // listPrototypeModels sorts its copy.
        Iterator<DatagramEntry> i = this.getDatagramEntries().values().iterator();

        while(i.hasNext())
            this.addSupportedModel(i.next().getModel());
    }

    /* ----------------------------------------------------------
     *  Load the event prototypes.
     */
    protected void
    initPrototypes()
        throws DatagramFactoryException

    {
        try
        {
            // 1. Initialize prototype namespace
            if(SemanticObjectReferenceStore.lookupReferenceContext(
                this.getPrototypeNamespace()) == null)
            {
                // The namespace subcontext is created in its own committed transaction so that
                // getPrototypeReferenceContext can find it during loading.
                SemanticObjectReferenceStore.beginXact();

                SemanticObjectReferenceStore.createSubcontextFromNamespace(
                    getPrototypeNamespace());

                SemanticObjectReferenceStore.commitXact();
            }

            // 2. Load registered prototypes
            this.loadRegisteredPrototypes();
        }
        catch(DatagramFactoryException e)
        {
            // Rethrown unchanged to keep its specific error code; every other exception is wrapped
            // as code 5072.
            throw e;
        }
        catch(Exception e)
        {
            throw new DatagramFactoryException(
                5072, e);
        }
    }

    /**
     *  Initializes type serializers.
     */
    protected void
    initSerializers()
        throws FactoryManagerException,
               SerializerSupportException
    {
        // Implementation not required.
    }

    /**
     * Sets the cache.
     */
    protected void
    setPrototypeCache(DatagramPrototypeCacheImpl prototypeCache)
    {
        // Shared by prototype lookup, registration checks, event creation and loading in this
        // class.
        this.prototypeCache = prototypeCache;
    }

    public String
    getName()
    {
        return this.factoryName;
    }

    public SemanticType
    getSemanticType()
    {
        // Describes the factory itself, with ancestor "DatagramFactory"; the datagram types it
        // supports use ancestorType instead, see addSemanticType.
        SemanticType type =
            this.createSemanticType(this.factoryName, this, false);
        type.setAncestorType("DatagramFactory");
        type.setDescription("Datagram Factory Type.");

        return type;
    }

    public String
    getAncestorType()
    {
        return this.ancestorType;
    }

    public String
    getPrototypeNamespace()
    {
        // For factory name "Foo" this gives "/sys/datagram/prototype/Foo"; the name is used both
        // to create and to look up the reference context.
        return "/sys/datagram/prototype/" + this.factoryName;
    }

    public List<SemanticType>
    getSupportedTypes()
    {
        // Built fresh on every call, one semantic type per datagram entry; an empty entry map
        // gives an empty list.
        List<SemanticType> result = new Vector<SemanticType>();

        Iterator<DatagramEntry> i = this.getDatagramEntries().values().iterator();

        while(i.hasNext())
        {
            DatagramEntry entry = i.next();
            // Passes the template's class, so the type name is the same simple class name used as
            // the entry key.
            this.addSemanticType(entry.datagram.getClass(), entry.description, result);
        }

        return result;
    }

    /* ----------------------------------------------------------
     *  Registers an event prototype under the given event id.
     */
    protected void
    doRegisterPrototype(String eventId, Prototype prototype,
                        ImmutableEventDatagram event, boolean isSystem)
        throws DatagramFactoryException
    {
        // Checks run before any change, and the registered object is the copy from
        // prepareEventInstance with the id set, not the caller's event; only the repository
        // binding is written here, the prototype cache is not updated.
        this.checkRegistrationParameters(eventId, prototype, event, isSystem);

        // Prepare the event prototype
        event = this.prepareEventInstance(event, eventId);

        // Register the event prototype
        this.doRegisterPrototype(prototype, event);
    }

    /**
     *  Perform various checks.
     */
    protected void
    checkRegistrationParameters(String eventId, Prototype prototype,
                                ImmutableEventDatagram event, boolean isSystem)
        throws DatagramFactoryException
    {
        // Reserved system ids are accepted only when isSystem is true.
        if(!isSystem && SDOUtils.isSystemEventId(eventId))
        {
            throw new DatagramFactoryException(
                5021,
                ErrorMessages.format(
                    "Event id [%1$s] is reserved for system purposes.",
                    eventId));
        }

        // Verify prototype model
        this.checkPrototypeModel(prototype);

        // Check model semantic type
        this.checkSemanticType(prototype.getModelName(), event);

        // Perform prototype existence check
        if(this.prototypeCache.existsEventId(eventId))
        {
            // Duplicates are detected against the prototype cache only, not against the
            // repository.
            throw new DatagramFactoryException(
                5030,
                ErrorMessages.format("Event prototype [%1$s] already exists.", eventId));
        }
    }

    /**
     * Check model semantic type returned by getSemanticType().
     */
    protected void
    checkSemanticType(String model, ImmutableEventDatagram event)
        throws DatagramFactoryException
    {
        // Fails with code 5014 when the event's class has no semantic type at all.
        SemanticType type = this.getSemanticType(event);
        // The prototype model must equal the type name of the event's class; a prototype with
        // model "FooEvent" and an event whose class maps to "BarEvent" fails with 5034.
        if(!model.equals(type.getTypeName()))
        {
            throw new DatagramFactoryException(5034,
                                               "Prototype model '" + model +
                                               "' does not match datagram semantic type '" +
                                               type.getTypeName() + "'.");
        }
    }

    /**
     * Registers a prototype.
     */
    protected void
    doRegisterPrototype(Prototype prototype, ImmutableEventDatagram event)
        throws DatagramFactoryException
    {
        // Delegates with replace set to false, so an existing binding under the same instance name
        // is moved to junk rather than updated.
        this.doRegisterPrototype(prototype, event, false);
    }

    /**
     *  Binds the event prototype in the repository or
     *  updates an existing one.
     */
    protected void
    doRegisterPrototype(Prototype prototype,
                        ImmutableEventDatagram event, boolean replace)
        throws DatagramFactoryException
    {
        try
        {
            // Binding and junking happen in one store transaction that is committed only after
            // every step succeeds.
            SemanticObjectReferenceStore.beginXact();

            // Set reference context
            ReferenceContext ref = this.getPrototypeReferenceContext();
            // Later bind, existsBinding and unbind calls in this transaction resolve names
            // relative to the factory's prototype namespace.
            SemanticObjectReferenceStore.setReferenceContext(ref);

            if(!replace)
            {
                // Trash if the model already exists
                if(SemanticObjectReferenceStore.existsBinding(
                    prototype.getInstanceName()))
                {
                    // The old object is moved by prototype.toString(), while the existence check
                    // and the bind use the instance name.
                    RepositoryUtils.moveObjectToJunk(ref, prototype.toString());
                }

                // Add event prototype to collection
                SemanticObjectReferenceStore.bind(prototype.getInstanceName(), event);

                Trace.logDebug(this, "Prototype '" + prototype +
                               "' registered with datagram factory '" + this.getName() + "'.");
            }
            else
                this.updateEventPrototype(prototype, event);

            SemanticObjectReferenceStore.commitXact();
        }
        catch(ObjectConfigurationException ex)
        {
            // Both store failure types map to code 4000, keeping the original exception as cause.
            throw new DatagramFactoryException(4000, ex);
        }
        catch(RepositoryException ex)
        {
            throw new DatagramFactoryException(4000, ex);
        }
    }

    /**
     *  Prepares the event prototype for insertion into
     *  the repository.
     */
    protected ImmutableEventDatagram
    prepareEventInstance(ImmutableEventDatagram event, String eventId)
        throws DatagramFactoryException
    {
        try
        {
            // For datagrams that are also exceptions, the cause is fixed before cloning so the
            // copy carries a settled cause.
            if(event instanceof Exception)
                this.initCause((Exception)event);

            // Clone event
            ImmutableEventDatagram result = event.clone();

            // Apply changes
            if(event instanceof IAbstractDataEvent)
                ((IAbstractDataEvent)result).setEventId(eventId);
            else if(event instanceof IAbstractEvent)
                ((IAbstractEvent)result).setEventId(eventId);
            else if(event instanceof IAbstractExceptionEvent)
                ((IAbstractExceptionEvent)result).setEventId(eventId);
            else
            {
                // Any other datagram type cannot take an event id and is rejected with code 5035.
                throw new DatagramFactoryException(5035,
                    ErrorMessages.format("Event prototype model '%1$s' is not supported.",
                                         event.getClass().getName()));
            }

            return result;
        }
        catch(SDOFormatException ex)
        {
            // An SDOFormatException raised in this block becomes code 5020 with its message kept
            // and its stack dropped.
            throw new DatagramFactoryException(5020,
                                               ex.getMessage());
        }
    }

    /* ----------------------------------------------------------
     *  Sets the cause of an exception event to null if it
     *  has not been initialized yet.
     */
    void
    initCause(Exception ex)
    {
        // Throwable.getCause returns null both when no cause was ever set and when it was set to
        // null; initCause(null) locks the cause to null so later initCause calls fail.
        if(ex.getCause() == null)
        {
            try
            {
                // Throws IllegalStateException when the cause was already initialized, even to
                // null; that case is ignored because the cause is then already settled.
                ex.initCause(null);
            }
            catch(IllegalStateException e)
            {}
        }
    }

    /* ----------------------------------------------------------
     *  Unregisters a prototype
     */
    protected void
    unregisterPrototype(Prototype prototype)
        throws DatagramFactoryException
    {
        // In a client context the call returns silently and nothing is unbound.
        if(this.isClientContext("unregisterPrototype()"))
            return;

        // Verify prototype model
        this.checkPrototypeModel(prototype);

        try
        {
            // A missing binding returns false and is not an error; only an actual unbind is
            // logged.
            if(RepositoryUtils.unbindObject(
                this.getPrototypeReferenceContext(), prototype.getInstanceName()))
            {
                Trace.logDebug(this, "Prototype '" + prototype +
                               "' unregistered from datagram factory '" + this.getName() + "'.");
            }
        }
        catch(ObjectConfigurationException ex)
        {
            throw new DatagramFactoryException(
                4000, ex);
        }
    }

    /* ----------------------------------------------------------
     *  Unregisters a prototype
     */
    protected void
    unregisterPrototype(String eventId)
        throws DatagramFactoryException
    {
        // System ids are refused here, while the Prototype overload applies no such check.
        if(SDOUtils.isSystemEventId(eventId))
        {
            throw new DatagramFactoryException(
                5021,
                ErrorMessages.format(
                    "Event id [%1$s] is reserved for system purposes.",
                    eventId));
        }

        // getPrototype throws 5031 when the id is neither cached nor importable.
        this.unregisterPrototype(this.getPrototype(eventId));
    }

    /**
     * Add the supported semantic types.
     */
    protected void
    addSupportedTypes()
        throws DatagramFactoryException
    {
        // Registers every supported type with TypeFactory; types added before a failure stay
        // added.
        Trace.logDebug(this, "Adding supported semantic types.");

        try
        {
            // Add semantic types
            Iterator<?> i = this.getSupportedTypes().iterator();
            while(i.hasNext())
            {
                SemanticType type = (SemanticType)i.next();

                // Add type
                TypeFactory.addSemanticType(type);

                Trace.logDebug(this, "Semantic type '" + type.getTypeName() + "' added.");
            }
        }
        catch(Exception ex)
        {
            // Any failure, including an unchecked one from TypeFactory, becomes code 5072.
            throw new DatagramFactoryException(
                5072, ex);
        }
    }

    /**
     * Loads the registered event prototypes.
     */
    @SuppressWarnings({ "rawtypes", "unused" })
    protected void
    loadRegisteredPrototypes()
        throws DatagramFactoryException,
               SDOException

    {
        // In a client context nothing is loaded and the cache is left as it is.
        if(this.isClientContext("loadRegisteredPrototypes()"))
            return;

        Trace.logDebug(this, "Loading registered prototypes for factory '" + this.getName() + "'.");

        // Prototypes
        try
        {
            // One transaction spans the whole scan; per-item failures are handled inside the loop
            // so one broken artifact does not stop the rest.
            SemanticObjectReferenceStore.beginXact();

            // Set reference context
            ReferenceContext ref = this.getPrototypeReferenceContext();
            SemanticObjectReferenceStore.setReferenceContext(ref);

            String instanceName;
            // Lists the names bound in the prototype context set just above.
            List list = SemanticObjectReferenceStore.listBoundNames(null);
            for(Iterator i = list.iterator(); i.hasNext();)
            {
                // These are reset for each name so that the error log below describes only the
                // current artifact.
                ImmutableEventDatagram event = null;
                Pair<String, String> error = null;
                Pair<SemanticType, Prototype> prototypeInfo = null;
                Prototype prototype = null;

                // Get the instance name
                instanceName = (String)i.next();
                try
                {
                    // Create the event prototype
                    Pair<ImmutableEventDatagram, Pair<String, String>> eventInfo =
                        this.loadEventPrototype(instanceName);

                    // Assign the event and error string
                    event = eventInfo.first;
                    error = eventInfo.second;

                    // Resolve the event prototype
                    prototypeInfo = this.resolveEventPrototype(event, instanceName, error);
                    prototype = prototypeInfo.second;

                    // Version check
                    if(prototype.isValid())
                        this.checkSerialVersionUID(prototypeInfo.first, event, instanceName);

                    // Invalid non-system prototypes are still cached; prototypes with system event
                    // ids are never cached and are removed from the store instead.
                    if(!SDOUtils.isSystemEventId(event.getEventId()))
                        // Store the prototype in prototypeCache
                        this.prototypeCache.addPrototype(this, prototype, event);
                    else // Remove event prototype from repository
                        SemanticObjectReferenceStore.unbind(instanceName);
                }
                catch(Exception ex)
                {
                    // Name of the stored object to junk; it stays null when no artifact can be
                    // identified, and then nothing is moved.
                    String artifact = null;

                    Trace.logException(this, ex, true);

                    // A DatagramFactoryException with an event key names the artifact directly;
                    // otherwise the first TFCacheException in the cause chain supplies it.
                    if(!(ex instanceof DatagramFactoryException) ||
                        ((DatagramFactoryException)ex).getEventKey() == null)
                    {
                        Throwable t = ex.getCause();
                        while(t != null)
                        {
                            if(t instanceof TFCacheException)
                            {
                                artifact = ((TFCacheException)t).getArtifact();
                                break;
                            }
                            t = t.getCause();
                        }
                    }
                    else
                        artifact = ((DatagramFactoryException)ex).getEventKey();

                    // Move problem event prototype to JUNK space
                    if(artifact != null)
                        RepositoryUtils.moveObjectToJunk(ref, artifact);

                    // Set the prototype to null to trigger an error log
                    prototype = null;
                }

                // Logs an error both for items that failed in the block above and for items loaded
                // as invalid prototypes.
                if(prototype == null || !prototype.isValid())
                {
                    String eventId = null;
                    // The event may be null when loading threw before an event was recovered.
                    eventId = (event != null && event.getEventId() != null) ?
                              event.getEventId() : null;

                    Trace.logError(this,
                        "Loading event prototype artifact '" + instanceName + "' failed." +
                        (eventId != null ? (" Event id: '" + eventId + "'.") : ""));
                }

                // Some step for this item may have left the store without an open transaction; a
                // new one is opened and the context set again so the next item and the final
                // commit work.
                if(!SemanticObjectReferenceStore.inXact())
                {
                    SemanticObjectReferenceStore.beginXact();
                    SemanticObjectReferenceStore.setReferenceContext(ref);
                }
            }

            // Commits everything the loop bound, unbound or junked.
            SemanticObjectReferenceStore.commitXact();
        }
        catch(ObjectConfigurationException ex)
        {
            // ObjectConfigurationException is wrapped as code 4000 without the abort below; other
            // exceptions abort the transaction first.
            throw new DatagramFactoryException(
                4000, "Loading registered event prototypes failed.", ex);
        }
        catch(Exception ex)
        {
            SemanticObjectReferenceStore.abortXactSafe();

            // Own exceptions keep their code; anything else becomes 5072.
            if(ex instanceof DatagramFactoryException)
                throw (DatagramFactoryException)ex;
            else
                throw new DatagramFactoryException(
                    5072,
                    "Loading registered event prototypes failed.", ex);
        }
    }

    /**
     * Loads event prototype.
     */
    private Pair<ImmutableEventDatagram, Pair<String, String>>
    loadEventPrototype(String instance)
        throws Exception
    {
        // Returns the looked-up event with a null error on success, or a recovered event plus an
        // error pair; when nothing usable is recovered it throws.
        ImmutableEventDatagram event = null;
        Pair<String, String> error = null;
        try
        {
            // The lookup deserializes the stored object; failures arrive wrapped, so the cause
            // chain is inspected below.
            event = (ImmutableEventDatagram)SemanticObjectReferenceStore.lookup(instance);
        }
        catch(Exception ex1)
        {
            // isNewException keeps the first replacement of ex from being overwritten by later
            // links; suppressStackTrace stays true for the rest of the chain once set.
            boolean isNewException = false;
            boolean suppressStackTrace = false;
            String dataType = null;
            String artifact = null;
            Exception ex = ex1;

            // Walks the chain from the outermost cause inward; an artifact is known only if a
            // TFCacheException appears before the link that needs it.
            Throwable t = ex1.getCause();
            while(t != null)
            {
                if(t instanceof TFCacheException)
                    artifact = ((TFCacheException)t).getArtifact();
                else if(t instanceof XSerializerException)
                {
                    // Serializer error 3022 aborts immediately; the model name is the artifact
                    // text before its first dot, so "FooEvent.bar" reports model "FooEvent".
                    if(((XSerializerException)t).getErrorCode() == 3022)
                    {
                        throw createException("Event model '" +
                            artifact.substring(0, artifact.indexOf(".")) + "' not found.", null, artifact);
                    }
                }
                else if(t instanceof XSerializerRuntimeException || t instanceof XStreamException)
                {
                    // Once an XStream-level failure is seen, this link and all later ones in the
                    // chain have their stack traces cleared.
                    suppressStackTrace = true;

                    // The event read so far comes with the XSerializerRuntimeException that
                    // FabricReflectionConverter wraps around the XStream failure, which follows it
                    // in the chain.
                    if(t instanceof XSerializerRuntimeException &&
                       ((XSerializerRuntimeException)t).getObject() instanceof ImmutableEventDatagram)
                        event = (ImmutableEventDatagram)((XSerializerRuntimeException)t).getObject();

                    else if(event instanceof PayloadEvent)
                    {
                        SemanticTypeCache cache =
                            super.context.getSemanticTypeCache();

                        if(t instanceof ConversionException)
                        {
                            // The "class" entry names the class XStream failed on; it is mapped to
                            // a semantic type name through the cache.
                            dataType =
                                ((ConversionException)t).get("class");
                            if(dataType != null)
                            {
                                dataType = cache.resolveSemanticClass(dataType);
                                // An unresolved class or one of the three generic event types
                                // gives nothing usable, so the event is dropped and the rebuilt
                                // exception is thrown at the end.
                                if(dataType == null ||
                                    (dataType.equals("DataEvent") ||
                                     dataType.equals("DeltaEvent") ||
                                     dataType.equals("OpaqueEvent")))
                                    event = null;
                            }
                        }
                        else if(t instanceof CannotResolveClassException)
                        {
                            // The message is the unresolved class name; it is used as-is when it
                            // is already a known semantic type, otherwise it is resolved as a
                            // class.
                            dataType =
                                (cache.existsSemanticType(t.getMessage()) ?
                                    t.getMessage() : cache.resolveSemanticClass(t.getMessage()));

                            // An unknown payload type reports "not found" with the raw name; a
                            // resolvable one reports "not valid" with the resolved type name,
                            // which resolveEventPrototype later uses to rebuild the payload.
                            if(dataType == null)
                            {
                                dataType = t.getMessage();
                                error =
                                    new Pair<String, String>(
                                        "Payload semantic type '" + dataType + "' not found.", dataType);
                            }
                            else
                            {
                                error =
                                    new Pair<String, String>(
                                        "Payload semantic type '" + dataType + "' not valid.", dataType);
                            }

                            ex = createException(error.first, null, artifact);
                        }
                        else
                            event = null;
                    }

                    if(!isNewException)
                    {
                        // The first XStream-level link turns ex into a 5028 exception keyed to the
                        // artifact, with a "Class 'X' not found." message for unresolved classes
                        // or the link itself as cause otherwise.
                        ex =
                            createException((t instanceof CannotResolveClassException ?
                                            "Class '" + t.getMessage() + "' not found." : null), t, artifact);
                        isNewException = true;
                    }
                }

                if(suppressStackTrace)
                    t.setStackTrace(new StackTraceElement[0]);

                t = t.getCause();
            }

            // Without an event carrying an id nothing can be registered, so the rebuilt exception
            // is thrown; otherwise loading continues with an error that later invalidates the
            // prototype.
            if(event == null || event.getEventId() == null)
                throw ex;
            else
            {
                if(error == null)
                    error = new Pair<String, String>(Utils.formatException(ex, " "), dataType);
                Trace.logException(this, ex, true);
            }
        }

        return new Pair<ImmutableEventDatagram, Pair<String, String>>(event, error);
    }

    /**
     * Create an exception.
     */
    private static Exception
    createException(String message, Throwable cause, String artifact)
    {
        // Always code 5028; a message takes precedence over a cause, so passing both would drop
        // the cause.
        DatagramFactoryException result =
            (message != null ? new DatagramFactoryException(5028, message) :
             new DatagramFactoryException(5028, cause));

        // The event key lets loadRegisteredPrototypes move this artifact to junk when the
        // exception reaches its catch.
        result.setEventKey(artifact);

        return result;
    }

    /**
     * Resolve event prototype.
     */
    protected Pair<SemanticType, Prototype>
    resolveEventPrototype(ImmutableEventDatagram event,
                          String instanceName, Pair<String, String> error)
        throws DatagramFactoryException
    {
        // Throws 5014 when the event's class has no semantic type and 5035 when that type is not
        // one of this factory's models.
        SemanticType type = this.getSemanticType(event);

        // Check prototype model
        this.checkPrototypeModel(type, event);

        // Create the prototype from the model and instance name
        Prototype prototype = this.createPrototype(type.getTypeName(),
                                                   instanceName,
                                                   error);

        // Payload event without a payload class: try to recreate it from the payload type
        if(event instanceof PayloadEvent && ((PayloadEvent)event).getPayloadClass() == null)
        {
            // A recorded payload data type allows an attempt to rebuild the payload; when that
            // type is missing or invalid the method falls through and returns the invalidated
            // prototype.
            if(error != null && error.second != null)
            {
                SemanticTypeCache cache =
                    super.context.getSemanticTypeCache();
                SemanticType dataType = cache.lookupSemanticType(error.second);
                if(dataType != null && dataType.isValid())
                {
                    Trace.logDebug(this, "Recreating event prototype [" + event.getEventId() + "].");

                    // Rebuilds and re-registers the payload, or invalidates the prototype; it
                    // never throws, and the early return skips the annotation resolution below.
                    this.checkEventPrototype(dataType, prototype, event);

                    Trace.logInfo(this, "Event prototype [" + event.getEventId() + "] recreated.");

                    return new Pair<SemanticType, Prototype>(type, prototype);
                }
            }
            else if(!ReservedSubjects.isReserved(event.getEventId()))
            {
                // Without a recorded data type, a payload-less event is an error unless its id is
                // a reserved subject, e.g. an error pair whose type is null still ends here.
                DatagramFactoryException exception =
                    new DatagramFactoryException(
                        5039, "Event payload is null.");
                // Keyed by the prototype's string form so the loader moves it to junk.
                exception.setEventKey(prototype.toString());
                throw exception;
            }
        }

        // Reached for events with a payload, reserved-subject events, and payload events whose
        // rebuild was not possible.
        if(event instanceof IAbstractDataEvent)
            ((IAbstractDataEvent)event).resolveAnnotations();

        return new Pair<SemanticType, Prototype>(type, prototype);
    }

    /**
     * Create a new prototype.
     */
    protected Prototype
    createPrototype(String model, String instance, Pair<String, String> error)
        throws DatagramFactoryException
    {
        try
        {
            // An unacceptable model or instance name raises TypeNamingException, reported as code
            // 5006.
            Prototype result = new Prototype(model, instance);

            // error.first becomes the invalidation message and error.second the related data type
            // name.
            if(error != null)
                this.invalidatePrototype(result, error.first, error.second);

            return result;
        }
        catch(TypeNamingException ex)
        {
            throw new DatagramFactoryException(5006, ex);
        }
    }

    /**
     * Check the serial version UID.
     */
    @SuppressWarnings("rawtypes")
    private void
    checkSerialVersionUID(SemanticType type,
                          ImmutableEventDatagram event,
                          String instanceName)
        throws DatagramFactoryException, ObjectConfigurationException
    {
        // Version mismatch: Validation
        if(type.getSerialVersionUID() !=
           event.getSerialVersionUID())
        {
            // For example, a type at version 2 and a stored event at version 1 leads to the event
            // being set to 2 and rebound.
            Trace.logDebug(this,
                           "Warning: Serial Version mismatch for prototype '" +
                           instanceName + "', Semantic Type '" +
                           type.getTypeName() + "'. Synchronizing...");

            // Change the current serial version of the prototype
            // to match the SemanticType
            if(event instanceof IAbstractDataEvent)
                ((IAbstractDataEvent)event).
                    setSerialVersionUID(type.getSerialVersionUID());
            else if(event instanceof IAbstractExceptionEvent)
                ((IAbstractExceptionEvent)event).
                    setSerialVersionUID(type.getSerialVersionUID());
            else
            {
                // Only data and exception events carry a settable version; any other event with a
                // mismatch, including a plain IAbstractEvent, fails with 5035 and is handled by
                // the loader's catch.
                throw new DatagramFactoryException(5035,
                    ErrorMessages.format("Event prototype model '%1$s' is not supported.",
                                         event.getClass().getName()));
            }

            // Store the prototype
            SemanticObjectReferenceStore.unbind(instanceName);
            // The rebinding happens inside the loader's open transaction and becomes durable only
            // with its commit.
            SemanticObjectReferenceStore.bind(instanceName, event);
        }
    }

    /**
     * Add Datagram prototype to the cache
     */
    protected void
    addPrototype(Prototype prototype, ImmutableEventDatagram event)
        throws DatagramFactoryException
    {
        // Both arguments must be non-null, checked before the cache is touched.
        this.checkPrototypeNotNull(prototype);

        // Check event
        this.checkNotNull(event, "Event");

        // The event id and the prototype must each be new; either duplicate fails with 5030 and
        // leaves the cache unchanged.
        if(this.prototypeCache.existsEventId(event.getEventId()))
        {
            throw new DatagramFactoryException(
                5030,
                ErrorMessages.format("Event prototype [%1$s] already exists.", event.getEventId()));
        }
        else if(this.prototypeCache.existsPrototype(prototype))
        {
            throw new DatagramFactoryException(
                5030,
                ErrorMessages.format("Event prototype [%1$s] already exists.", prototype.toString()));
        }

        // Add the prototype
        this.prototypeCache.addPrototype(this, prototype, event);
    }

    /**
     * Removes from the cache only; the repository binding stays until unregisterPrototype is
     * called.
     */
    protected void
    removePrototype(Prototype prototype)
        throws DatagramFactoryException
    {
        this.checkPrototypeNotNull(prototype);

        // Check prototype model
        this.checkPrototypeModel(prototype);

        this.prototypeCache.removePrototype(prototype);
    }

    public List<String>
    listPrototypeModels()
    {
        // A sorted copy, so callers cannot change the factory's list and ordering does not depend
        // on entry map iteration.
        List<String> result = new ArrayList<String>(this.supportedTypeModel);
        Collections.sort(result);
        return result;
    }

    public boolean
    supportsModel(String type)
    {
        return this.supportedTypeModel.contains(type);
    }

    protected void
    addSupportedModel(String model)
    {
        this.supportedTypeModel.add(model);
    }

    public boolean
    existsPrototype(String eventId)
    {
        // True only when the id is cached and the prototype's ancestor equals this factory's
        // ancestorType; an id owned by another factory gives false.
        Prototype prototype = this.prototypeCache.lookupPrototype(eventId);
        return prototype != null && this.ancestorType.equals(
            this.prototypeCache.doGetAncestor(prototype));
    }

    protected boolean
    existsPrototype(Prototype prototype)
    {
        // Unlike the event id overload, this check does not filter by ancestor.
        return this.prototypeCache.existsPrototype(prototype);
    }

    public List<String>
    listEventIds()
    {
        return this.prototypeCache.listEventIdsByAncestor(this.ancestorType);
    }

    /**
     * Returns the factory's list of prototypes.
     */
    protected List<Prototype>
    getPrototypes()
    {
        return this.prototypeCache.getPrototypesByAncestor(this.ancestorType);
    }

    /**
     * Returns whether the prototype is registered.
     */
    protected boolean
    isPrototypeRegistered(Prototype prototype)
        throws DatagramFactoryException
    {
        // In a client context the answer is always false, without consulting the store.
        if(this.isClientContext("isRegisteredPrototype()"))
            return false;

        this.checkPrototypeNotNull(prototype);

        try
        {
            // Checks the repository binding by instance name, not the prototype cache.
            return RepositoryUtils.existsObject(
                this.getPrototypeReferenceContext(), prototype.getInstanceName());
        }
        catch(ObjectConfigurationException ex)
        {
            throw new DatagramFactoryException(
                4000, ex);
        }
    }

    public long
    getSerialVersionUID()
    {
        return this.serialVersionUID;
    }

    /**
     * Returns a new instance of the event datagram
     * for the given type.
     */
    public ImmutableEventDatagram
    newEventInstance(SemanticType type)
        throws DatagramFactoryException
    {
        // Check model
        this.checkPrototypeModel(type);
        // The template is looked up by type name; validation is skipped in the callee because the
        // model was just checked.
        return this.doNewEventInstanceFrom(this.getDatagramEntries().get(type.getTypeName()).datagram, false);
    }

    /**
     * Returns a new instance of an event datagram
     * for the given semantic type.
     */
    public ImmutableEventDatagram
    newEventInstance(String semanticType)
        throws DatagramFactoryException
    {
        // Unknown semantic type names fail with code 5014 before any model check.
        SemanticType type = super.context.getSemanticTypeCache().lookupSemanticType(semanticType);
        if(type == null)
            throw new DatagramFactoryException(5014,
                ErrorMessages.format("Semantic type [%1$s] does not exist.", semanticType));

        return this.newEventInstance(type);
    }

    /**
     * Returns a new instance of an event datagram
     * belonging to the same type as that associated
     * with the prototype.
     */
    public ImmutableEventDatagram
    newEventInstanceFrom(String eventId)
        throws DatagramFactoryException
    {
        // createEvent goes through the prototype cache, and the event id is then reset on the
        // object it returns.
        ImmutableEventDatagram result =
            createEvent(eventId);

        // Reset result
        this.resetEventInstance(result);

        return result;
    }

    /**
     * Resets an event instance
     */
    protected void
    resetEventInstance(ImmutableEventDatagram event)
    {
        // Any other datagram type is left as it is.
        if(event instanceof IAbstractDataEvent)
        {
            ((IAbstractDataEvent)event).resetEventId();

        }
        else if(event instanceof IAbstractEvent)
            ((IAbstractEvent)event).resetEventId();
        else if(event instanceof IAbstractExceptionEvent)
            ((IAbstractExceptionEvent)event).resetEventId();
    }

    /**
     * Returns a new instance of an event datagram
     * belonging to the same type as that associated
     * with the event. The state of the provided
     * event remains untouched.
     */
    public ImmutableEventDatagram
    newEventInstanceFrom(ImmutableEventDatagram event)
        throws DatagramFactoryException
    {
        // Validates that the event's semantic type is one of this factory's models before copying.
        return this.doNewEventInstanceFrom(event, true);
    }

    /**
     * Returns a new instance of an event datagram
     * belonging to the same type as that associated
     * with the event. The state of the provided
     * event remains untouched.
     */
    protected ImmutableEventDatagram
    doNewEventInstanceFrom(ImmutableEventDatagram event, boolean validate)
        throws DatagramFactoryException
    {
        // Validate event model
        this.validateEventModel(event, validate);

        // Clone event
        ImmutableEventDatagram result = event.clone();

        // Resets event state
        if(event instanceof IAbstractDataEvent)
        {
            ((IAbstractDataEvent)result).reset(true);
            ((IAbstractDataEvent)result).resetEventId();
        }
        else if(event instanceof IAbstractEvent)
        {
            ((IAbstractEvent)result).reset(true);
            ((IAbstractEvent)result).resetEventId();
        }
        else if(event instanceof IAbstractExceptionEvent)
        {
            ((IAbstractExceptionEvent)result).reset(true);
            ((IAbstractExceptionEvent)result).resetEventId();
        }
        else
        {
            // The clone has been reset with reset(true) and had its event id cleared; datagram
            // types without those operations are rejected with 5035 and the caller's event stays
            // unchanged.
            throw new DatagramFactoryException(5035,
                ErrorMessages.format("Event prototype model '%1$s' is not supported.",
                                     event.getClass().getName()));
        }

        return result;
    }

    /**
     * Creates an event from a registered prototype.
     */
    public ImmutableEventDatagram
    createEvent(Prototype prototype)
        throws DatagramFactoryException
    {
        // Get prototype
        prototype = this.getPrototype(prototype);

        this.checkPrototype(prototype);

        return this.doCreateEvent(prototype);
    }

    /**
     * Creates an event from a registered prototype.
     */
    public ImmutableEventDatagram
    createEvent(String eventId)
        throws DatagramFactoryException
    {
        // Get prototype
        Prototype prototype = this.getPrototype(eventId);

        this.checkPrototype(prototype);

        return this.doCreateEvent(prototype);
    }

    /**
     * Rejects unsupported models with 5035 and invalidated prototypes with 5028, so only valid
     * prototypes of this factory produce events.
     */
    protected void
    checkPrototype(Prototype prototype)
        throws DatagramFactoryException
    {
        // Check model
        this.checkPrototypeModel(prototype);

        if(!prototype.isValid())
        {
            // Prototype: invalidated
            throw new DatagramFactoryException(
                5028,
                "Event prototype [" + prototype + "] is invalid.");
        }
    }


    /**
     * The event returned is whatever the cache holds for the prototype; no reset is applied here,
     * unlike newEventInstanceFrom.
     */
    protected ImmutableEventDatagram
    doCreateEvent(Prototype prototype)
        throws DatagramFactoryException
    {
        // Create event
        return this.prototypeCache.getEventPrototype(prototype);
    }

    /**
     * Clones an existing event.
     */
    public ImmutableEventDatagram
    cloneEvent(ImmutableEventDatagram event)
        throws DatagramFactoryException
    {
        // Validate event model
        this.validateEventModel(event, true);

        // Clone
        ImmutableEventDatagram result = event.clone();
        try
        {
            // The sink factory resets the clone's state; its failure is reported as an unsupported
            // model with code 5035.
            FabricEventSinkFactory.reset(result);
        }
        catch(FabricEventSinkException ex)
        {
            throw new DatagramFactoryException(5035,
                ErrorMessages.format("Event prototype model '%1$s' is not supported.",
                                     event.getClass().getName()));
        }

        return result;
    }

    private void
    validateEventModel(ImmutableEventDatagram event, boolean validate)
        throws DatagramFactoryException
    {
        // With validate false the event is trusted as is and no semantic type lookup happens.
        if(validate)
        {
            // Check model semantic type
            SemanticType type = this.getSemanticType(event);

            // Check model
            this.checkPrototypeModel(type);
        }
    }

    /* ----------------------------------------------------------
     *  Name of the cipher suite
     */
    public void
    setCipherSuiteName(EventDatagramCipherSuite cipherSuite)
    {
        // Stores only the suite's name; getCipherSuite later creates a new object from it.
        this.cipherSuite = cipherSuite.getName();
    }

    /* ----------------------------------------------------------
     *  Creates the cipher suite from its class name.
     */
    public EventDatagramCipherSuite
    getCipherSuite()
        throws DatagramFactoryException
    {
        if(this.cipherSuite == null)
        {
            throw new DatagramFactoryException(
                5004,
                "Cipher suite is null.");
        }

        try
        {
            // A new instance is created through the context's class loader chain on every call;
            // creation failures become code 5000.
            return (EventDatagramCipherSuite)ClassUtils.
                createFromClassName(this, this.cipherSuite,
                    super.context.getSystemClassLoaderChain());
        }
        catch(UtilitiesException e)
        {
            throw new DatagramFactoryException(5000, e);
        }
    }

    /**
     * Returns whether the invocation happens in a
     * client context.
     */
    protected boolean
    isClientContext(String methodName)
        throws SDORuntimeException
    {
        // Client-context checks make registration, unregistration and loading calls no-ops on the
        // client side.
        if(ClientState.isActive())
        {
            Trace.logDebug(this, "Invocation of " + methodName + " in ClientContext.");
            return true;
        }
        else
            return false;
    }

    /**
     * Creates and adds the supported semantic type.
     */
    protected void
    addSemanticType(Class eventClass, String description,
                    List<SemanticType> result)
    {
        // The type name is the simple class name, matching the datagram entry key and model name.
        SemanticType type =
            this.createSemanticType(eventClass.getSimpleName(), eventClass, false);
        type.setDescription(description);
        type.setAncestorType(this.ancestorType);

        result.add(type);
    }

    /**
     * Sets the source information on an event
     * acknowledgement.
     */
    protected void
    setAcknowledgementSourceData(ImmutableEventDatagram sourceEvent,
                                 AcknowledgementEvent ackEvent)
        throws SecurityViolationException,
               SDOException,
               FabricEventSourceException
    {
        // Delegates to the source factory, which copies the source event's data onto the
        // acknowledgement.
        FabricEventSourceFactory.setSourceData(sourceEvent, ackEvent);
    }

    //
    //  CHECKS
    //
    protected void
    checkNotNull(Object object, String objectName)
        throws DatagramFactoryException
    {
        // For objectName "Event" the message reads "Event is null."; the code is always 5004.
        if(object == null)
        {
            throw new DatagramFactoryException(
                5004,
                ErrorMessages.format("%1$s is null.", objectName));
        }
    }

    protected void
    checkPrototypeNotNull(Prototype prototype)
        throws DatagramFactoryException
    {
        this.checkNotNull(prototype, "Prototype");
    }

    /**
     * Checks supported prototype models.
     */
    protected void
    checkPrototypeModel(String model)
        throws DatagramFactoryException
    {
        // Every model check ends here: the name must be in supportedTypeModel, otherwise code
        // 5035.
        if(!this.supportsModel(model))
        {
            throw new DatagramFactoryException(5035,
                ErrorMessages.format("Event prototype model '%1$s' is not supported.", model));
        }
    }

    /**
     * Checks supported prototype models.
     */
    protected void
    checkPrototypeModel(Prototype prototype)
        throws DatagramFactoryException
    {
        this.checkPrototypeModel(prototype.getModelName());
    }

    /**
     * Checks supported prototype models.
     */
    protected void
    checkPrototypeModel(SemanticType type)
        throws DatagramFactoryException
    {
        this.checkPrototypeModel(type.getTypeName());
    }

    /**
     * Checks supported prototype models.
     */
    protected void
    checkPrototypeModel(SemanticType type,
                        ImmutableEventDatagram event)
        throws DatagramFactoryException
    {
        // The event is not inspected; only the type name is checked.
        this.checkPrototypeModel(type);
    }

    protected Prototype
    getPrototype(String eventId)
        throws DatagramFactoryException
    {
        // The cache is tried first; importPrototype from the helper superclass is the fallback,
        // and only when both give null does the call fail with 5031.
        Prototype prototype = this.doLookupPrototype(eventId);
        if(prototype == null)
        {
            prototype = this.importPrototype(eventId);
            if(prototype == null)
            {
                throw new DatagramFactoryException(5031,
                    ErrorMessages.format("Event prototype [%1$s] does not exist.", eventId));
            }
        }

        return prototype;
    }

    protected Prototype
    doLookupPrototype(String eventId)
    {
        // Returns null rather than throwing when the id is unknown.
        return this.prototypeCache.doLookupPrototype(eventId);
    }

    protected Prototype
    getPrototype(Prototype prototype)
        throws DatagramFactoryException
    {
        // No import fallback here, unlike the event id overload; String.valueOf keeps the message
        // valid for a null prototype.
        Prototype result = this.prototypeCache.doLookupPrototype(prototype);
        if(result == null)
        {
            throw new DatagramFactoryException(
                5031,
                ErrorMessages.format("Event prototype [%1$s] does not exist.", String.valueOf(prototype)));
        }

        return result;
    }

    /**
     * Returns the semantic type corresponding to the
     * given event object.
     */
    protected SemanticType
    getSemanticType(ImmutableEventDatagram event)
        throws DatagramFactoryException
    {
        // Lookup is by the exact runtime class of the event.
        SemanticType type = super.context.
            getSemanticTypeCache().lookupSemanticClass(event.getClass());

        if(type == null)
        {
            throw new DatagramFactoryException(
                5014,
                "Semantic type not found for class '" + event.getClass().getName() + "'.");
        }

        return type;
    }

    /**
     * Returns the prototype reference context.
     */
    protected ReferenceContext
    getPrototypeReferenceContext()
        throws DatagramFactoryException, ObjectConfigurationException
    {
        // initPrototypes creates this context when absent; without it, store operations fail with
        // code 4000.
        ReferenceContext result =
            SemanticObjectReferenceStore.lookupReferenceContext(this.getPrototypeNamespace());
        if(result == null)
        {
            throw new DatagramFactoryException(4000,
                "Reference context '" + this.getPrototypeNamespace() + "' not found.");
        }

        return result;
    }

    /**
     * Check event prototype.
     */
    protected Pair<Prototype, ImmutableEventDatagram>
    checkEventPrototype(SemanticType dataType,
                        Prototype prototype, ImmutableEventDatagram event)
    {
        // Returns the same prototype and event it was given; every failure is turned into
        // invalidation, so the method itself never throws.
        Pair<Prototype, ImmutableEventDatagram> result =
            new Pair<Prototype, ImmutableEventDatagram>(prototype, event);

        // An invalid data type cannot be restored: payload data is cleared, the prototype is
        // invalidated with the class name as reason, and annotations are invalidated.
        if(!dataType.isValid())
        {
            this.resetData(event);

            // Invalidate the prototype
            this.invalidatePrototype(prototype,
                "Payload class '" + dataType.getClassName() + "' not found.",
                dataType.getTypeName());

            if(event instanceof IAbstractDataEvent)
                ((IAbstractDataEvent)event).invalidateAnnotations();

            Trace.logInfo(this, "WARNING: Event prototype [" + event.getEventId() + "] invalidated.");
        }
        else
        {
            try
            {
                // Both resetData hooks do nothing in this class, so by default the valid path only
                // resolves annotations, re-registers and validates.
                this.resetData(event, dataType);

                if(result.second instanceof IAbstractDataEvent)
                    ((IAbstractDataEvent)result.second).resolveAnnotations();

                // replace is true, so the existing binding is updated in place instead of being
                // moved to junk.
                this.doRegisterPrototype(prototype, event, true);

                this.validatePrototype(prototype);

                Trace.logInfo(this, "Event prototype [" + event.getEventId() + "] validated.");
            }
            catch(Exception ex)
            {
                // Any failure while rebuilding clears the data again and records the exception
                // text as the invalidation reason.
                this.resetData(event);

                this.invalidatePrototype(prototype,
                    ex.toString(), dataType.getTypeName());

                Trace.logInfo(this, "WARNING: Event prototype [" + event.getEventId() + "] invalidated.");
            }
        }

        return result;
    }

    /**
     * Resets the datagram factory data.
     */
    protected void
    resetData(ImmutableEventDatagram event)
    {
        // Not implemented
    }

    /**
     * Recreates the datagram factory data.
     */
    protected void
    resetData(ImmutableEventDatagram event, SemanticType dataType)
        throws Exception
    {
        // Not implemented
    }

    /**
     * Removes the default per-model prototypes using the cache passed in, not the factory's own
     * field.
     */
    protected void
    removeSystemPrototypes(IAbstractDatagramFactory factory,
                           DatagramPrototypeCacheImpl prototypeCache)
        throws Exception
    {
        Iterator<DatagramEntry> i = this.getDatagramEntries().values().iterator();

        while(i.hasNext())
        {
            DatagramEntry entry = i.next();
            // The prototype for each entry uses the model name as both model and instance name,
            // e.g. "FooEvent"/"FooEvent".
            Prototype prototype = new Prototype(entry.getModel(), entry.getModel());

            // Remove from cache
            if(prototypeCache.existsPrototype(prototype))
                prototypeCache.removePrototype(prototype);

            // Remove from store
            this.unregisterPrototype(prototype);
        }
    }
}
