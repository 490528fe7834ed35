package com.alvitra.sdo.mf.admin;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;

/**
 * Defines the services available for managing repository prototypes.  This
 * includes  lookup, validation, and dataflow tracking capabilities.
 * <BR><BR>Refer to {@link DatagramPrototypeFactory} and {@link SemanticTypeFactory} for
 * additional information on the datagram templates.
 *
 */
public class PrototypeFactory
  extends AbstractFabricContextFactory
{

    /**
     * Constructs new AdvisoryEvent on specified prototype model and registers prototype with container.
     * If a prototype has already been registered for eventId, it is replaced.
     *
     * @param eventId  eventId key
     * @param params   name-value pair entry container
     */

    public static void addAdvisoryPrototype(String eventId, String params)
      throws DatagramFactoryException
    {
        // Every entry point calls checkContext first, because all work goes through the shared
        // fabric context.
        checkContext();
        context.getDatagramPrototypeFactory()
          .addAdvisoryPrototype(eventId, params);
    }

    /**
     * Registers specified prototype instance with container and makes available for
     * datagram factory construction.  If a prototype has already been registered for
     * eventId, it is replaced.
     *
     * @param eventId  eventId key
     * @param instance    prototype instance
     */
    public static void addAdvisoryPrototype(String eventId, AdvisoryEventDatagram instance)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addAdvisoryPrototype(eventId, instance);
    }

    /**
     * Unregisters all prototypes associated with defined eventId from container.
     *
     * @param  eventId prototype identifier
     */
    public static void removeAdvisoryPrototype(String eventId)
      throws DatagramFactoryException
    {
        // Removal runs only when the id is registered, so an unknown id is a silent no-op rather
        // than an error from the container.
        checkContext();
        if (context.getDatagramPrototypeFactory().existsEventId(eventId))
        {
            context.getDatagramPrototypeFactory().removeAdvisoryPrototype(eventId);
        }
    }

    /**
     * Constructs new CustomEvent on specified prototype model and registers prototype with container.
     * If a prototype has already been registered for eventId, it is replaced.
     *
     * @param eventId  eventId key
     * @param params   name-value pair entry container
     */
    public static void addEventPrototype(String eventId, String params)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addEventPrototype(eventId, params);
    }

    /**
     * Registers instance object as prototype with respective to the specified type.
     * Prior to insertion of the item in the repository, the type is validated against
     * the specified namespace for correctness.
     *
     * @param eventId   definition identifier
     * @param instance     instantiated data object
     */
    public static void addEventPrototype(String eventId, EventDatagram instance)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addEventPrototype(eventId, instance);
    }

    /**
     * Constructs new DataEvent on data semantic type and registers prototype with container.
     * If a prototype has already been registered for eventId, it is replaced.
     *
     * @param eventId  eventId key
     * @param ancestor data object ancestor
     */
    public static void addDataEventPrototype(String eventId, String ancestor)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addDataEventPrototype(eventId, ancestor);
    }

    /**
     * Constructs new DataEvent on data object and registers prototype with container.
     * If a prototype has already been registered for eventId, it is replaced.
     *
     * @param eventId eventId key
     * @param instance   data object
     */
    public static void addDataEventPrototype(String eventId, CloneableDataObject instance)
      throws DatagramFactoryException
    {
        // The user object is wrapped in a DataEvent first, and that event is then registered under
        // eventId.
        addDataEventPrototype(eventId, createDataEventPrototype(instance));
    }

    /**
     * Registers specified data event prototype instance with container and makes available for
     * datagram factory construction.  If a prototype has already been registered for eventId,
     * it is replaced.
     *
     * @param eventId  eventId key
     * @param instance    prototype instance
     */
    public static void addDataEventPrototype(String eventId, DataEvent instance)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addDataEventPrototype(eventId, instance);
    }

    /**
     * Constructs new DeltaEvent on specified data model syntax and registers
     * prototype with container.  If a prototype has already been registered for eventId,
     * it is replaced.
     *
     * @param eventId  eventId key
     * @param ancestor data object ancestor
     */
    public static void addDeltaEventPrototype(String eventId, String ancestor)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addDeltaEventPrototype(eventId, ancestor);
    }

    /**
     * Constructs new DeltaEvent on data object and registers prototype with container.
     * If a prototype has already been registered for eventId, it is replaced.
     *
     * @param eventId eventId key
     * @param instance data object
     */
    public static void addDeltaEventPrototype(String eventId, CloneableDataObject instance)
      throws DatagramFactoryException
    {
        // The user object is wrapped in a DeltaEvent first and then registered; the wrapper is
        // built before checkContext runs.
        addDeltaEventPrototype(eventId, createDeltaEventPrototype(instance));
    }

    /**
     * Registers specified delta event prototype instance with container and makes available for
     * datagram factory construction.  If a prototype has already been registered for eventId,
     * it is replaced.
     *
     * @param eventId  eventId key
     * @param instance    prototype instance
     */
    public static void addDeltaEventPrototype(String eventId, DeltaEvent instance)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addDeltaEventPrototype(eventId, instance);
    }

    /**
     * Unregisters all prototypes associated with defined eventId from container.
     *
     * @param  eventId prototype identifier
     */
    public static void removeEventPrototype(String eventId)
      throws DatagramFactoryException
    {
        checkContext();
        if (context.getDatagramPrototypeFactory().existsEventId(eventId))
        {
            context.getDatagramPrototypeFactory().removeEventPrototype(eventId);
        }
    }

    /**
     * Constructs new OpaqueEvent on specified prototype model and registers prototype with container.
     * If a prototype has already been registered for eventId, it is replaced.
     *
     * @param eventId  eventId key
     * @param ancestor name-value pair entry container
     */
    public static void addOpaqueEventPrototype(String eventId, String ancestor)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addOpaqueEventPrototype(eventId, ancestor);
    }

    /**
     * Constructs new OpaqueEvent on data object and registers prototype with container.
     * If a prototype has already been registered for eventId, it is replaced.
     *
     * @param eventId eventId key
     * @param instance   data object
     */
    public static void addOpaqueEventPrototype(String eventId, CloneableDataObject instance)
      throws DatagramFactoryException
    {
        // The user object is wrapped in an OpaqueEvent first and then registered under eventId.
        addOpaqueEventPrototype(eventId, createOpaqueEventPrototype(instance));
    }

    /**
     * Registers specified opaque event prototype instance with container and makes available for
     * datagram factory construction.  If a prototype has already been registered for eventId,
     * it is replaced.
     *
     * @param eventId  eventId key
     * @param instance    prototype instance
     */
    public static void addOpaqueEventPrototype(String eventId, OpaqueEvent instance)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addOpaqueEventPrototype(eventId, instance);
    }

    /**
     * Unregisters all prototypes associated with defined eventId from container.
     *
     * @param  eventId prototype identifier
     */
    public static void removeOpaqueEventPrototype(String eventId)
      throws DatagramFactoryException
    {
        checkContext();
        if (context.getDatagramPrototypeFactory().existsEventId(eventId))
        {
            context.getDatagramPrototypeFactory().removeOpaqueEventPrototype(eventId);
        }
    }

    /**
     * Constructs new ExceptionEvent on specified prototype model and registers prototype with container.
     * If a prototype has already been registered for eventId, it is replaced.
     *
     * @param eventId  eventId key
     * @param ancestor name-value pair entry container
     */
    public static void addExceptionPrototype(String eventId, String ancestor)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addExceptionPrototype(eventId, ancestor);
    }

    /**
     * Registers specified exception event prototype instance with container and makes available for
     * datagram factory construction.  If a prototype has already been registered for eventId,
     * it is replaced.
     *
     * @param eventId  eventId key
     * @param instance    prototype instance
     */
    public static void addExceptionPrototype(String eventId, ExceptionEventDatagram instance)
      throws DatagramFactoryException
    {
        checkContext();
        context.getDatagramPrototypeFactory().addExceptionPrototype(eventId, instance);
    }

    /**
     * Unregisters all prototypes associated with defined eventId from container.
     *
     * @param  eventId prototype identifier
     */
    public static void removeExceptionPrototype(String eventId)
      throws DatagramFactoryException
    {
        checkContext();
        if (context.getDatagramPrototypeFactory().existsEventId(eventId))
        {
            context.getDatagramPrototypeFactory().removeExceptionPrototype(eventId);
        }
    }

    /**
     * Unregisters all prototypes associated with defined eventId from container.
     *
     * @param  eventId prototype identifier
     */
    public static void removePrototype(String eventId)
      throws DatagramFactoryException
    {
      // Non-forced removal is the default.
      removePrototype(eventId, false);
    }

    /**
     * Unregisters all prototypes associated with defined eventId from container.
     *
     * @param  eventId prototype identifier
     */
    public static void removePrototype(String eventId, boolean force)
      throws DatagramFactoryException
    {
        checkContext();
        // An id that does not exist is ignored, even when force is true.
        if (context.getDatagramPrototypeFactory().existsEventId(eventId))
        {
            context.getDatagramPrototypeFactory().removePrototype(eventId, force);
        }
    }

    /**
     * Verifies if prototype has been registered with prototype container.
     *
     * @param eventId  entry instance object
     * @return flag indicating if prototype exists in container
     */
    public static boolean existsPrototype(String eventId)
    {
        // Tests the event id registry, not a Prototype instance.
        checkContext();
        return context.getDatagramPrototypeFactory().existsEventId(eventId);
    }

    /**
     * Converts an event ID (e.g. com.alvitra.sdo.event.DataEvent), to an instance
     * name, (e.g. com_alvitra_sdo_event_DataEvent).
     *
     * @param eventId event ID
     * @return instance name for eventId
     */
    public static String createInstance(String eventId)
    {
        // The conversion is lossy in reverse: an id that already contains '_' does not round-trip,
        // so a_b.c becomes a_b_c and then a.b.c.
        return eventId.replace('.', '_');
    }

    /**
     * Converts an instance name, (e.g. com_alvitra_sdo_event_DataEvent), to
     * an event ID (e.g. com.alvitra.sdo.event.DataEvent).
     *
     * @param instance instance ID
     * @return event ID for instance eventId
     */
    public static String createEventId(String instance)
    {
        // Every '_' becomes '.', including underscores that were part of the original name.
        return instance.replace('_', '.');
    }

    /**
     * Creates a DataEvent prototype that wraps around a user data object.
     *
     * @param instance data object
     * @return prototype DataEvent
     * @throws DatagramFactoryException
     */
    private static DataEvent createDataEventPrototype(final Object instance)
      throws DatagramFactoryException
    {
        // Create datagram prototype...

        if (!context.getSemanticTypeCache().existsSemanticClass(instance.getClass()))
        {
            // The object's class is registered as a semantic type before wrapping it, so the event
            // can resolve the data's type.
            addSemanticType(createSemanticType(instance));
        }

        try
        {
            // Builds the wrapper from the "DataEvent" semantic type through the event datagram
            // factory; error code 5014 is raised if that type is absent.
            DataEvent result = (DataEvent) createEvent("DataEvent");

            result.setData(instance);

            return result;
        }
        catch (Exception exc)
        {
            // Any failure while building or filling the event is reported as code 5002, with the
            // cause attached.
            throw new DatagramFactoryException
              (5002,
                 "Setting of data object to DataEvent prototype failed.", exc);
        }
    }

    /**
     * Creates a DeltaEvent prototype.
     * Both the before image and the after image of the delta point to the same instance.
     *
     * @param instance data object
     * @return prototype DeltaEvent
     * @throws DatagramFactoryException
     */
    private static DeltaEvent createDeltaEventPrototype(final Object instance)
      throws DatagramFactoryException
    {
        // Create datagram prototype...

        if (!context.getSemanticTypeCache().existsSemanticClass(instance.getClass()))
        {
            addSemanticType(createSemanticType(instance));
        }

        try
        {
            DeltaEvent result = (DeltaEvent) createEvent("DeltaEvent");

            // The same object serves as both the before and the after image, so the prototype
            // starts with no change between them.
            result.setBeforeImage(instance);
            result.setAfterImage(instance);

            return result;
        }
        catch (Exception exc)
        {
            throw new DatagramFactoryException
              (5002,
                 "Setting of data object to DeltaEvent prototype failed.", exc);
        }
    }

    /**
     * Creates an OpaqueEvent prototype that wraps a user data object.
     *
     * @param instance data object
     * @return prototype OpaqueEvent
     * @throws DatagramFactoryException
     */
    private static OpaqueEvent createOpaqueEventPrototype(final Object instance)
      throws DatagramFactoryException
    {
        // Create datagram prototype...

        if (!context.getSemanticTypeCache().existsSemanticClass(instance.getClass()))
        {
            addSemanticType(createSemanticType(instance));
        }

        try
        {
            // Opaque events come from the opaque datagram factory, not the event datagram factory
            // used for data and delta events.
            OpaqueEvent result = (OpaqueEvent)context.getOpaqueDatagramFactory()
                    .newEventInstance(getSemanticType("OpaqueEvent"));

            result.setData(instance);

            return result;
        }
        catch (Exception exc)
        {
            throw new DatagramFactoryException
                    (5002,
                            "Setting of data object to OpaqueEvent prototype failed.", exc);
        }
    }

    /**
     * Creates an event by CustomEvent instance name
     *
     * @param instanceName event name
     * @return datagram
     * @throws DatagramFactoryException
     */
    private static EventDatagram createEvent(final String instanceName)
      throws DatagramFactoryException
    {
        return context.getEventDatagramFactory().newEventInstance(getSemanticType(instanceName));
    }

    /**
     * Looks up semantic type by name
     *
     * @param typeName type name
     * @return corresponding semantic type
     * @throws DatagramFactoryException
     */
    private static SemanticType getSemanticType(final String typeName)
      throws DatagramFactoryException
    {
        SemanticType type = context.getSemanticTypeCache().lookupSemanticType(typeName);

        // A missing type is turned into a checked factory error here, so callers never receive a
        // null type.
        if (type == null)
        {
            throw new DatagramFactoryException
              (5014,
                "Semantic type '" + typeName + "' does not exist.");
        }

        return type;
    }

    /**
     * Adds a semantic type to the semantic type factory.
     *
     * @param type type to add
     * @throws DatagramFactoryException
     */
    private static void addSemanticType(final SemanticType type)
      throws DatagramFactoryException
    {
        try
        {
            // Goes through the synchronized TypeFactory path, so registrations are serialized.
            TypeFactory.addSemanticType(type);
        }
        catch (SemanticTypeFactoryException stfe)
        {
            // Keeps the original error code and wraps the cause in this package's exception type.
            throw new DatagramFactoryException(stfe.getErrorCode(), stfe);
        }
    }

    /**
     * Creates semantic type definition for user instance.
     * The semantic type identifier is the simple name of the instance
     *
     * @param instance user instance
     * @return semantic type
     */
    private static SemanticType createSemanticType(final Object instance)
    {
        return createSemanticType(instance.getClass());
    }

    /**
     * Creates semantic type definition for user instance class.
     * The semantic type identifier is the simple name of the instance class
     *
     * @param type user instance class
     * @return semantic type
     */
    private static SemanticType createSemanticType(final Class type)
    {
        // An array class is named after its component with the suffix "-array", so String[]
        // becomes "String-array". The definition keeps the full class name, which is
        // "[Ljava.lang.String;" for that array.
        return new SemanticType(type.isArray()
            ? type.getComponentType().getSimpleName() + "-array" : type.getSimpleName(),
            type.getName());
    }

}
