package com.alvitra.sdo;

import com.alvitra.Trace;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.SystemEvents;
import com.alvitra.sdo.excp.ApplicationFabricException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.mf.admin.FabricContext;

import java.util.List;

/**
 * This is a base implementation of the default <code>DatagramPrototypeFactory</code> interface.
 * It contains method bodies for the methods that does not required further customization
 * (for example, for local vs. distributed SEF configuration).
 *
 */
public abstract class AbstractDatagramPrototypeFactory
implements DatagramPrototypeFactory
{
    /**
     * Protected constructor for the use in descendants.
     * It takes a <code>FabricContext</code> as a parameter.
     *
     * @param  context   Data Fabric server context.
     */
    protected AbstractDatagramPrototypeFactory(FabricContext context)
    {
        // The cache is built from the constructor's context argument.
        prototypeCache = new DatagramPrototypeCacheImpl(context.getSemanticTypeCache());
    }

    /**
     * Method to facilitate a generic way to access <code>FabricContext</code> object.
     *
     * @return   <code>FabricContext</code> object for a particular fabric instance.
     */
    protected abstract FabricContext getContext();


    //
    // PROTOTYPE REGISTRY
    //


    /**
     * Checks whether a <code>Prototype</code> is is registered.
     *
     * @param prototype <code>Prototype</code> to cehck for existence.
     *
     * @return <code>true</code> if a <code>Prototype</code> is already registered;
     *         <code>false</code> otherwise;
     */
    public boolean existsPrototype(Prototype prototype)
    {
        return prototypeCache.existsPrototype(prototype);
    }


    /**
     * Checks whether and <code>Eventid</code> is is registered.
     *
     * @param eventId <code>EventId</code> to check for existence.
     *
     * @return <code>true</code> if an <code>EventId</code> is already registered;
     *         <code>false</code> otherwise;
     */
    public boolean existsEventId(String eventId)
    {
        return prototypeCache.existsEventId(eventId);
    }

    /**
     * Returns the ancestor type for a registered event prototype.
     *
     * @param prototype event prototype for which the ancestor is required.
     *
     * @return ancestor type for a registered event prototype.
     *
     * @throws DatagramFactoryException if the event prototype is not registered.
     */
    public String getAncestor(Prototype prototype)
    throws DatagramFactoryException
    {
        return prototypeCache.getAncestor(prototype);
    }


    /**
     * Returns the ancestor type for a registered event prototype.
     *
     * @param eventId the event id for which the ancestor is required.
     *
     * @return ancestor type for a registered event prototype.
     *
     * @throws DatagramFactoryException if the event prototype is not registered.
     */
    public String getAncestor(String eventId)
    throws DatagramFactoryException
    {
        return prototypeCache.getAncestor(eventId);
    }


    /**
     * Returns the model for a registered event prototype.
     *
     * @param eventId the event id for which the model is required.
     *
     * @return model for a registered event prototype.
     *
     * @throws DatagramFactoryException if the event prototype is not registered.
     */
    public String getModel(String eventId)
    throws DatagramFactoryException
    {
        return prototypeCache.getModel(eventId);
    }


    /**
     * Returns the event id for a registered event prototype.
     *
     * @param prototype event prototype for which the event id is required.
     *
     * @return event id for a registered <code>prototype</code>.
     */
    public String lookupEventId(Prototype prototype)
    {
        return prototypeCache.lookupEventId(prototype);
    }


    /**
     * Returns the <code>Prototype</code> for a registered event id.
     *
     * @param eventId the event id for which a prototype is required.
     *
     * @return <code>Prototype</code> object corresponding to an event id.
     */
    public Prototype lookupPrototype(String eventId)
    {
        return prototypeCache.lookupPrototype(eventId);
    }


    /**
     * Returns a list of registered prototypes for this fabric.
     *
     * @return list of registered prototypes for this fabric.
     */
    public List<Prototype> getPrototypes()
    {
        return prototypeCache.getPrototypes();
    }


    /**
     * Returns a list of prototypes based on an ancestor type.
     *
     * @param ancestorName  name of the ancestor type.
     * @param includeModels <code>true</code> if, in addition to strict ancestor types, the request
     *                      should include all models, derived from the ancestor type;
     *                      <code>false</code> if only strict ancestor types are included.
     *
     * @return list of prototypes for a specific <code>ancestorName</code>
     */
    public List<Prototype> getPrototypesByAncestor(String ancestorName,
                                                   boolean includeModels)
    {
        return prototypeCache.getPrototypesByAncestor(ancestorName, includeModels);
    }


    /**
     * Returns a list of prototypes based on a specific events' <code>SemanticType</code>.
     *
     * @return list of prototypes for a specific data class.
     */
    public List<Prototype> getPrototypesByDataType(SemanticType semanticType)
    {
        return prototypeCache.getPrototypesByDataType(semanticType);
    }


    /**
     * Returns a list of event ids based on a specific events' <code>SemanticType</code>.
     *
     * @param  semanticType SemanticType which the returned events should represent.
     *
     * @return List of event ids for a specific data class.
     */
    public List<String> listEventIdsByDataType(SemanticType semanticType)
    {
        return prototypeCache.listEventIdsByDataType(semanticType);
    }


    /**
     * Returns a list of all registered events.
     *
     * @return List of all registered event ids.
     */
    public List<String> listEventIds()
    {
        return prototypeCache.listEventIds();
    }


    /**
     * Returns a list of event ids for a specific events' model.
     *
     * @param  ancestor of which the returned events should be an instance.
     *
     * @return List of event ids for a specific data class.
     */
    public List<String> listEventIdsByAncestor(String ancestor)
    {
        return prototypeCache.listEventIdsByAncestor(ancestor);
    }

    /**
     * Returns a list of event ids for which their event prototypes satisfy requested <code>filter</code>.
     *
     * @param  filter <code>Filter</code> specifying a condition that an event prototype must satisfy
     *         to be included in the list of event ids returned from this method.
     *
     * @return List of event ids for a which their event prototypes satisfy requested <code>filter</code>.
     */
    public List<String> listEventIdsByFilter(Filter filter)
    {
        return prototypeCache.listEventIdsByFilter(filter);
    }

    //
    // REGULAR EVENTDATAGRAM METHODS
    //


    /**
     * Adds a prototype for a new event type to this fabric.
     * Eventually the modelName of the event prototype will be determined based on the ancestor.
     *
     * @param ancestor   one of the ancestor types which are allowed in this fabric.
     * @param eventId    name of the event to be created.
     *
     * @throws DatagramFactoryException if failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addEventPrototype(String ancestor,
                                  String eventId)
    throws DatagramFactoryException
    {
        // The instance id is derived from the event id, and the prototype datagram is created from
        // the ancestor model.
        addEventPrototype(ancestor, createInstance(eventId), eventId);
    }


    /**
     * Creates an event prototype from the protected <code>PrototypeFactory</code> interface class
     * and registers it with the datagram factory.
     *
     * @param ancestor one of the ancestor types which are allowed in this implementation of the fabric.
     * @param instanceId instance of a prototype for a new event type to the fabric.
     * @param eventId name of the event to be used as the base for the modelName.
     *
     * @throws DatagramFactoryException if failed to add the prototype
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addEventPrototype(String ancestor,
                                     String instanceId,
                                     String eventId)
    throws DatagramFactoryException
    {
        doAddEventPrototype(ancestor, instanceId, eventId, createEvent(ancestor), true);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId  name of the event to be created.
     * @param prototypeEvent prototype <code>EventData</code> object.
     *
     * @throws DatagramFactoryException if failed to add the prototype
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addEventPrototype(String eventId,
                                  EventDatagram prototypeEvent)
    throws DatagramFactoryException
    {
        addEventPrototype(createInstance(eventId), eventId, prototypeEvent);
    }


    /**
     * Adds a prototype for a new event type to this fabric for locally configured fabrics.
     *
     * @param instanceId instance of a prototype for a new event type to the fabric.
     * @param eventId    name of the event to be created.
     * @param prototypeEvent prototype <code>EventData</code> object.
     *
     * @throws DatagramFactoryException if failed to add the prototype
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addEventPrototype(String instanceId,
                                     String eventId,
                                     EventDatagram prototypeEvent)
    throws DatagramFactoryException
    {
        doAddEventPrototype(instanceId, eventId, prototypeEvent, true);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param instanceId instance of a prototype for a new event type to the fabric.
     * @param eventId    name of the event to be created.
     * @param prototypeEvent prototype <code>EventDatagram</code> object.
     * @param notify     <code>true</code> if remote notification should be issued;
     *                   <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException if failed to add the prototype to the local
     *                                    <code>EventDatagramFactory</code>.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void doAddEventPrototype(String instanceId,
                                       String eventId,
                                       EventDatagram prototypeEvent,
                                       boolean notify)
    throws DatagramFactoryException
    {
        // The model name is the simple class name of the prototype datagram. A class named
        // DataEvent or DeltaEvent is therefore rejected by the check below.
        doAddEventPrototype(prototypeEvent.getClass().getSimpleName(),
                            instanceId,
                            eventId,
                            prototypeEvent,
                            notify);
    }


    /**
     * Adds a prototype for a new event type with a specific modelName to this fabric.
     *
     * @param model      name of the event to be created.
     * @param instanceId instance of a prototype for a new event type to the fabric.
     * @param eventId    name of the event to be created.
     * @param prototypeEvent prototype <code>EventDatagram</code> object.
     * @param notify     <code>true</code> if remote notification should be issued;
     *                   <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException if failed to add the prototype to the local
     *                                    <code>EventDatagramFactory</code>.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    private void doAddEventPrototype(String model,
                                     String instanceId,
                                     String eventId,
                                     EventDatagram prototypeEvent,
                                     boolean notify)
    throws DatagramFactoryException
    {
        // DataEvent and DeltaEvent prototypes must go through their own add methods, which
        // validate the payload class first. Error 5029 stops them from bypassing that check here.
        if (model.equals("DataEvent") ||
            model.equals("DeltaEvent"))
        {
            throw new DatagramFactoryException(5029,
                                               "Event model '" + model + "' cannot be used in 'addEventPrototype' methods.");
        }

        addPrototype(getContext().getEventDatagramFactory(),
                     model, instanceId, eventId, prototypeEvent, notify);
    }


    /**
     * Removes an event prototype from the <code>EventDatagramFactory</code> for a specified <code>eventId</code>.
     *
     * @param eventId    name of the event to be removed.
     *
     * @throws DatagramFactoryException if failed to remove the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void removeEventPrototype(String eventId)
    throws DatagramFactoryException
    {
        // Removal goes through the event factory with force set to false.
        removePrototype(getContext().getEventDatagramFactory(), eventId, false, true);
    }


    //
    // DATA EVENTDATAGRAM METHODS
    //


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId       name of the event to be added to the fabric.
     * @param semanticType  DOS model type for the payload class.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addDataEventPrototype(String eventId, String semanticType)
    throws DatagramFactoryException
    {
        addDataEventPrototype(createInstance(eventId), eventId, semanticType);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param instanceId    name of the instance for this fabric member.
     * @param eventId       name of the event to be added to the fabric.
     * @param semanticType  DOS model type for the payload class.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addDataEventPrototype(String instanceId,
                                         String eventId,
                                         String semanticType)
    throws DatagramFactoryException
    {
        try
        {
            // The DataEvent model is built from the semantic type cache. The add method below then
            // checks the payload class it gets from setData.
            DataEvent prototypeDataEvent = (DataEvent) createEvent("DataEvent");
            prototypeDataEvent.setData(SDOUtils.createDataObject(semanticType));

            addDataEventPrototype(instanceId, eventId, prototypeDataEvent);
        }
        catch (SecurityViolationException ex)
        {
            // Security violations and SDO failures are both reported as 5036, with the cause kept.
            throw new DatagramFactoryException(5036, ex);
        }
        catch (SDOException ex)
        {
            throw new DatagramFactoryException(5036, ex);
        }
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeDataEvent   prototype <code>EventData</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addDataEventPrototype(String eventId, DataEvent prototypeDataEvent)
    throws DatagramFactoryException
    {
        addDataEventPrototype(createInstance(eventId), eventId, prototypeDataEvent);
    }


    /**
     * Adds a prototype for a new event type to locally configured fabrics.
     *
     * @param instanceId    name of the fabric's instance name.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeDataEvent   prototype <code>EventData</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addDataEventPrototype(String instanceId,
                                         String eventId,
                                         DataEvent prototypeDataEvent)
    throws DatagramFactoryException
    {
        // The payload class is checked against the context before the prototype is added.
        SDOUtils.checkDataClass(getContext(), prototypeDataEvent.getPayloadClass());

        addPrototype(getContext().getEventDatagramFactory(),
                     "DataEvent",
                     instanceId,
                     eventId,
                     prototypeDataEvent,
                     true);
    }

    //
    // DELTA EVENTDATAGRAM METHODS
    //


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId       name of the event to be added to the fabric.
     * @param semanticType  DOS model type for the payload class.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addDeltaEventPrototype(String eventId, String semanticType)
    throws DatagramFactoryException
    {
        addDeltaEventPrototype(createInstance(eventId), eventId, semanticType);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param instanceId    name of the instance for this fabric member.
     * @param eventId       name of the event to be added to the fabric.
     * @param semanticType  DOS model type for the payload class.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addDeltaEventPrototype(String instanceId,
                                          String eventId,
                                          String semanticType)
    throws DatagramFactoryException
    {
        try
        {
            DeltaEvent prototypeDeltaEvent = (DeltaEvent) createEvent("DeltaEvent");
            Object dataObject = SDOUtils.createDataObject(semanticType);

            // The before image and the after image are set to the same data object instance.
            prototypeDeltaEvent.setBeforeImage(dataObject);
            // Both images have the same semantic type, so the prototype carries a single payload
            // class.
            prototypeDeltaEvent.setAfterImage(dataObject);

            addDeltaEventPrototype(instanceId, eventId, prototypeDeltaEvent);
        }
        catch (SecurityViolationException ex)
        {
            throw new DatagramFactoryException(5036, ex);
        }
        catch (SDOException ex)
        {
            throw new DatagramFactoryException(5036, ex);
        }
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeDeltaEvent   prototype <code>DeltaEvent</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addDeltaEventPrototype(String eventId, DeltaEvent prototypeDeltaEvent)
    throws DatagramFactoryException
    {
        addDeltaEventPrototype(createInstance(eventId), eventId, prototypeDeltaEvent);
    }


    /**
     * Adds a prototype for a new event type to locally configured fabrics.
     *
     * @param instanceId    name of the fabric's instance name.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeDeltaEvent   prototype <code>DeltaEvent</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addDeltaEventPrototype(String instanceId,
                                          String eventId,
                                          DeltaEvent prototypeDeltaEvent)
    throws DatagramFactoryException
    {
        // The payload class is checked before the prototype is added, in the same way as for data
        // events.
        SDOUtils.checkDataClass(getContext(), prototypeDeltaEvent.getPayloadClass());

        addPrototype(getContext().getEventDatagramFactory(),
                     "DeltaEvent",
                     instanceId,
                     eventId,
                     prototypeDeltaEvent,
                     true);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId       name of the event to be added to the fabric.
     * @param semanticType  DOS model type for the payload class.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addOpaqueEventPrototype(String eventId, String semanticType)
    throws DatagramFactoryException
    {
        addOpaqueEventPrototype(createInstance(eventId), eventId, semanticType);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param instanceId    name of the fabric's instance name.
     * @param eventId       name of the event to be added to the fabric.
     * @param semanticType  DOS model type for the payload class.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addOpaqueEventPrototype(String instanceId,
                                           String eventId,
                                           String semanticType)
    throws DatagramFactoryException
    {
        try
        {
            // Only SDOException is converted to 5036 here. Other failures from createOpaqueEvent
            // propagate unchanged.
            OpaqueEvent prototypeOpaqueDatagram = (OpaqueEvent) createOpaqueEvent("OpaqueEvent");
            prototypeOpaqueDatagram.setData(SDOUtils.createDataObject(semanticType));

            addOpaqueEventPrototype(instanceId, eventId, prototypeOpaqueDatagram);
        }
        catch (SDOException ex)
        {
            throw new DatagramFactoryException(5036, ex);
        }
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeOpaqueEvent   prototype <code>EventOpaqueData</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addOpaqueEventPrototype(String eventId, OpaqueEvent prototypeOpaqueEvent)
    throws DatagramFactoryException
    {
        addOpaqueEventPrototype(createInstance(eventId), eventId, prototypeOpaqueEvent);
    }


    /**
     * Adds a prototype for a new event type to locally configured fabrics.
     *
     * @param instanceId    name of the fabric's instance name.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeOpaqueEvent   prototype <code>EventOpaqueData</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addOpaqueEventPrototype(String instanceId,
                                           String eventId,
                                           OpaqueEvent prototypeOpaqueEvent)
    throws DatagramFactoryException
    {
        // Opaque prototypes are validated in the same way but stored in the opaque datagram
        // factory.
        SDOUtils.checkDataClass(getContext(), prototypeOpaqueEvent.getPayloadClass());

        addPrototype(getContext().getOpaqueDatagramFactory(),
                     "OpaqueEvent",
                     instanceId,
                     eventId,
                     prototypeOpaqueEvent,
                     true);
    }


    /**
     * Removes a prototype for an opaque event type from this fabric.
     *
     * @param eventId       name of the event to be removed from the fabric.
     *
     * @throws DatagramFactoryException     if system failed to remove the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void removeOpaqueEventPrototype(String eventId)
    throws DatagramFactoryException
    {
        removePrototype(getContext().getOpaqueDatagramFactory(), eventId, false, true);
    }


    //
    // ADVISORY EVENTDATAGRAM METHODS
    //


    /**
     * Adds a prototype for a new event type to this fabric.
     * Eventually the modelName of the event prototype will be determined based on the ancestor.
     *
     * @param ancestor   one of the ancestor types which are allowed in this fabric.
     * @param eventId       name of the event to be added to the fabric.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addAdvisoryPrototype(String ancestor, String eventId)
    throws DatagramFactoryException
    {
        addAdvisoryPrototype(ancestor, createInstance(eventId), eventId);
    }


    /**
     * Adds a prototype for a new event type to locally configured fabrics.
     *
     * @param ancestor      one of the ancestor types which are allowed in this implementation of the fabric.
     * @param instanceId    name of the instance for this fabric member.
     * @param eventId       name of the event to be added to the fabric.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addAdvisoryPrototype(String ancestor, String instanceId, String eventId)
    throws DatagramFactoryException
    {
        doAddAdvisoryPrototype(ancestor,
                               instanceId,
                               eventId,
                               createAdvisoryEvent(ancestor),
                               true);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeAdvisoryEvent   prototype <code>AdvisoryEvent</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addAdvisoryPrototype(String eventId, AdvisoryEventDatagram prototypeAdvisoryEvent)
    throws DatagramFactoryException
    {
        addAdvisoryPrototype(createInstance(eventId), eventId, prototypeAdvisoryEvent);
    }


    /**
     * Adds a prototype for a new event type to locally configured fabrics.
     *
     * @param instanceId    name of the instance for this fabric member.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeAdvisoryEvent   prototype <code>AdvisoryEvent</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addAdvisoryPrototype(String instanceId,
                                        String eventId,
                                        AdvisoryEventDatagram prototypeAdvisoryEvent)
    throws DatagramFactoryException
    {
        doAddAdvisoryPrototype(instanceId, eventId, prototypeAdvisoryEvent, true);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param instanceId    name of the fabric's instance name.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeAdvisoryEvent   prototype <code>AdvisoryEvent</code> object.
     * @param notify        <code>true</code> if remote notification should be issued;
     *                      <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException     if failed to add the prototype to the local
     *                                       <code>AdvisoryDatagramFactory</code>.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void doAddAdvisoryPrototype(String instanceId,
                                          String eventId,
                                          AdvisoryEventDatagram prototypeAdvisoryEvent,
                                          boolean notify)
    throws DatagramFactoryException
    {
        // As with regular events, the model name comes from the datagram's simple class name.
        doAddAdvisoryPrototype(prototypeAdvisoryEvent.getClass().getSimpleName(),
                               instanceId, eventId, prototypeAdvisoryEvent, notify);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param modelName     model this prototype is based on.
     * @param instanceId    name of the fabric's instance name.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeAdvisoryEvent   prototype <code>AdvisoryEvent</code> object.
     * @param notify        <code>true</code> if remote notification should be issued;
     *                      <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException     if failed to add the prototype to the local
     *                                       <code>AdvisoryDatagramFactory</code>.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void doAddAdvisoryPrototype(String modelName,
                                          String instanceId,
                                          String eventId,
                                          AdvisoryEventDatagram prototypeAdvisoryEvent,
                                          boolean notify)
    throws DatagramFactoryException
    {
        addPrototype(getContext().getAdvisoryDatagramFactory(),
                     modelName, instanceId, eventId, prototypeAdvisoryEvent, notify);
    }


    /**
     * Removes a prototype for an advisory event.
     *
     * @param eventId       name of the event to be removed from the fabric.
     *
     * @throws DatagramFactoryException     if system failed to remove the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void removeAdvisoryPrototype(String eventId)
    throws DatagramFactoryException
    {
        removePrototype(getContext().getAdvisoryDatagramFactory(), eventId, false, true);
    }

    //
    // EXCEPTION EVENTDATAGRAM METHODS
    //


    /**
     * Adds a prototype for a new event type to this fabric.
     * Eventually the modelName of the event prototype will be determined based on the ancestor.
     *
     * @param ancestor   one of the ancestor types which are allowed in this fabric.
     * @param eventId       name of the event to be added to the fabric.
     *
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addExceptionPrototype(String ancestor, String eventId)
    throws DatagramFactoryException
    {
        addExceptionPrototype(ancestor, createInstance(eventId), eventId);
    }


    /**
     * Adds a prototype for a new event type to locally configured fabrics.
     *
     * @param ancestor      one of the ancestor types which are allowed in this implementation of the fabric.
     * @param instanceId    name of the instance for this fabric member.
     * @param eventId       name of the event to be added to the fabric.
     *
     * @throws NoSuchSemanticTypeException  if <code>dataClass</code> is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addExceptionPrototype(String ancestor, String instanceId, String eventId)
    throws DatagramFactoryException
    {
        doAddExceptionPrototype(ancestor,
                                instanceId,
                                eventId,
                                createExceptionEvent(ancestor),
                                true);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeExceptionEvent   prototype <code>ExceptionEvent</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void addExceptionPrototype(String eventId, ExceptionEventDatagram prototypeExceptionEvent)
    throws DatagramFactoryException
    {
        addExceptionPrototype(createInstance(eventId), eventId, prototypeExceptionEvent);
    }


    /**
     * Adds a prototype for a new event type to locally configured fabrics.
     *
     * @param instanceId    name of the instance for this fabric member.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeExceptionEvent   prototype <code>ExceptionEvent</code> object.
     *
     * @throws NoSuchSemanticTypeException  if the payload class in the prototype is not a valid DOS type.
     * @throws DatagramFactoryException     if system failed to add the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void addExceptionPrototype(String instanceId,
                                         String eventId,
                                         ExceptionEventDatagram prototypeExceptionEvent)
    throws DatagramFactoryException
    {
        doAddExceptionPrototype(instanceId, eventId, prototypeExceptionEvent, true);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param instanceId    name of the fabric's instance name.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeExceptionEvent   prototype <code>ExceptionEvent</code> object.
     * @param notify        <code>true</code> if remote notification should be issued;
     *                      <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException     if failed to add the prototype to the local
     *                                       <code>ExceptionDatagramFactory</code>.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void doAddExceptionPrototype(String instanceId,
                                           String eventId,
                                           ExceptionEventDatagram prototypeExceptionEvent,
                                           boolean notify)
    throws DatagramFactoryException
    {
        String modelName;
        // Every ApplicationFabricException subtype registers under the single model name
        // ApplicationFabricException. Other exception datagrams use their own simple class name.
        if (prototypeExceptionEvent instanceof ApplicationFabricException)
        {
            modelName = ApplicationFabricException.class.getSimpleName();
        }
        else
        {
            modelName = prototypeExceptionEvent.getClass().getSimpleName();
        }

        doAddExceptionPrototype(modelName,
                                instanceId,
                                eventId,
                                prototypeExceptionEvent,
                                notify);
    }


    /**
     * Adds a prototype for a new event type to this fabric.
     *
     * @param modelName     model this prototype is based on.
     * @param instanceId    name of the fabric's instance name.
     * @param eventId       name of the event to be added to the fabric.
     * @param prototypeExceptionEvent   prototype <code>ExceptionEvent</code> object.
     * @param notify        <code>true</code> if remote notification should be issued;
     *                      <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException     if failed to add the prototype to the local
     *                                       <code>ExceptionDatagramFactory</code>.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void doAddExceptionPrototype(String modelName,
                                           String instanceId,
                                           String eventId,
                                           ExceptionEventDatagram prototypeExceptionEvent,
                                           boolean notify)
    throws DatagramFactoryException
    {
        addPrototype(getContext().getExceptionDatagramFactory(),
                     modelName, instanceId, eventId, prototypeExceptionEvent, notify);
    }


    /**
     * Adds a prototype to the appropriate abstract factory based on datagram's model.
     *
     * @param prototype     new datagram
     * @param datagram      prototype with all properties.
     * @param notify        <code>true</code> if remote notification should be issued;
     *                      <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException if the datagram model is not supported or adding failed.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void doAddEventPrototype(Prototype prototype,
                                       ImmutableEventDatagram datagram,
                                       boolean notify)
    throws DatagramFactoryException
    {
        // The order of these instanceof tests decides which factory receives a datagram that
        // matches more than one type. The advisory type is tested before the general EventDatagram
        // type.
        if (datagram instanceof AdvisoryEventDatagram)
            addPrototype(getContext().getAdvisoryDatagramFactory(), prototype, datagram.getEventId(), datagram, notify);
        else
        if (datagram instanceof EventDatagram)
            addPrototype(getContext().getEventDatagramFactory(), prototype, datagram.getEventId(), datagram, notify);
        else
        if (datagram instanceof OpaqueDatagram)
            addPrototype(getContext().getOpaqueDatagramFactory(), prototype, datagram.getEventId(), datagram, notify);
        else
        if (datagram instanceof ExceptionEventDatagram)
            addPrototype(getContext().getExceptionDatagramFactory(), prototype, datagram.getEventId(), datagram, notify);
        else
            throw new DatagramFactoryException
                      (5035,
                       ErrorMessages.format("Event prototype model '%1$s' is not supported.",
                       datagram.getClass().getName()));
    }


    /**
     * Unregisters a prototype from the datagram factory matching the datagram's model.
     *
     * @param prototype     prototype to unregister.
     * @param datagram      prototype datagram used to select the factory.
     *
     * @throws DatagramFactoryException if the datagram model is not supported.
     */
    protected void unregisterInvalidPrototype(Prototype prototype, ImmutableEventDatagram datagram)
    throws DatagramFactoryException
    {
        IAbstractDatagramFactory abstractFactory;

        // The tests follow the same order as in doAddEventPrototype, so a prototype is
        // unregistered from the same factory family it was added through.
        if (datagram instanceof AdvisoryEventDatagram) {
            abstractFactory = getContext().getAdvisoryDatagramFactory();
        } else
        if (datagram instanceof EventDatagram) {
            abstractFactory = getContext().getEventDatagramFactory();
        } else
        if (datagram instanceof OpaqueEvent) {
            abstractFactory = getContext().getOpaqueDatagramFactory();
        } else
        if (datagram instanceof ExceptionEventDatagram) {
            abstractFactory = getContext().getExceptionDatagramFactory();
        } else
            throw new DatagramFactoryException
                      (5035,
                       ErrorMessages.format("Event prototype model '%1$s' is not supported.",
                       datagram.getClass().getName()));

        abstractFactory.unregisterPrototype(prototype);
    }



    /**
     * Removes a prototype for an exception event.
     *
     * @param eventId       name of the event to be removed from the fabric.
     *
     * @throws DatagramFactoryException     if system failed to remove the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void removeExceptionPrototype(String eventId)
    throws DatagramFactoryException
    {
        removePrototype(getContext().getExceptionDatagramFactory(), eventId, false, true);
    }



    /**
     * Removes a prototype for a new event type removed from this fabric.
     *
     * @param eventId       name of the event to be removed from the local fabric.
     *
     * @throws DatagramFactoryException     if failed to remove the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void removePrototype(String eventId)
    throws DatagramFactoryException
    {
        removePrototype(eventId, false);
    }


    /**
     * Removes a prototype for a new event type removed from this fabric.
     *
     * @param eventId       name of the event to be removed from the local fabric.
     * @param force         forced removal flag.
     *
     * @throws DatagramFactoryException     if failed to remove the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    public void removePrototype(String eventId, boolean force)
    throws DatagramFactoryException
    {
        doRemovePrototype(eventId, force, true);
    }


    /**
     * Removes a prototype for a new event type removed from this fabric.
     *
     * @param eventId       name of the event to be removed from the local fabric.
     * @param force         forced removal flag.
     * @param inSysplex     <code>true</code> if sysplex wide propagation of prototype remove is requested.
     *
     * @throws DatagramFactoryException     if failed to remove the prototype.
     * @throws FabricSecurityException      if the user id associated with an event or its security
     *         realm are not authorized to perform this request.
     */
    protected void doRemovePrototype(String eventId, boolean force, boolean inSysplex)
    throws DatagramFactoryException
    {
        // This throws 5031 if the event id is not registered, so the dispatch below only ever runs
        // for known prototypes.
        Pair<String, String> result =
            doGetAncestor(eventId);

        String ancestor = result.first;
        String modelName = result.second;

        // The factory is chosen by comparing the registered ancestor with each factory's ancestor
        // type. An ancestor that matches none of them raises 5035, reported with the model name.
        if (ancestor.equals(getContext().getAdvisoryDatagramFactory().getAncestorType()))
            removePrototype(getContext().getAdvisoryDatagramFactory(), eventId, force, inSysplex);
        else
        if (ancestor.equals(getContext().getEventDatagramFactory().getAncestorType()))
            removePrototype(getContext().getEventDatagramFactory(), eventId, force, inSysplex);
        else
        if (ancestor.equals(getContext().getExceptionDatagramFactory().getAncestorType()))
            removePrototype(getContext().getExceptionDatagramFactory(), eventId, force, inSysplex);
        else
        if (ancestor.equals(getContext().getOpaqueDatagramFactory().getAncestorType()))
            removePrototype(getContext().getOpaqueDatagramFactory(), eventId, force, inSysplex);
        else
            throw new DatagramFactoryException(5035,
                                               ErrorMessages.format("Event prototype model '%1$s' is not supported.", modelName));
    }


    /**
     * Returns a <code>Pair</code> object with ancestor and model of an EventDatagram prototype corresponding to <code>eventId</code>
     *
     * @param eventId id of the event which prototype is requested.
     *
     * @return <code>Pair</code> object with ancestor and model of an EventDatagram prototype corresponding to <code>eventId</code>.
     *
     * @throws DatagramFactoryException if <code>eventId</code> does not exist for this fabric.
     */
    private synchronized Pair<String, String> doGetAncestor(String eventId)
    throws DatagramFactoryException
    {
        // Existence is checked first so that a missing event id fails with 5031 instead of
        // reaching the lookups below.
        checkPrototypeExistence(eventId);

        Prototype prototype = lookupPrototype(eventId);

        String ancestor = prototypeCache.getAncestor(prototype);
        String modelName = prototype.getModelName();

        return new Pair<String, String>(ancestor, modelName);
    }


    /**
     * Checks whether a <code>Prototype</code> is is registered.
     *
     * @param eventId event id to look up.
     *
     * @return <code>true</code> if the event is alreay registered;
     *         <code>false</code> otherwise;
     */
    public boolean existsPrototype(String eventId)
    {
        // Same answer as existsEventId. This is the event-id form of existsPrototype.
        return existsEventId(eventId);
    }


    /**
     * Creates a concrete <code>EventDatagram</code> instance corresponding to a specific <code>modelName</code>.
     *
     * @param modelName is the base model name for an <code>EventDatagram</code> which should be instantiated.
     *
     * @return instance <code>EventDatagram</code> object corresponding to a specific <code>modelName</code>.
     *
     * @throws DatagramFactoryException if event model does not exist in the semantic type cache.
     */
    protected EventDatagram createEvent(String modelName)
    throws DatagramFactoryException
    {
        SemanticType semanticType = getSemanticType(modelName);

        return getContext().getEventDatagramFactory().newEventInstance(semanticType);
    }


    /**
     * Creates a concrete <code>OpaqueDatagram</code> instance corresponding to a specific <code>modelName</code>.
     *
     * @param modelName is the base model name for an <code>OpaqueDatagram</code> which should be instantiated.
     *
     * @return instance <code>OpaqueDatagram</code> object corresponding to a specific <code>modelName</code>.
     *
     * @throws DatagramFactoryException if event model does not exist in the semantic type cache.
     */
    protected OpaqueDatagram createOpaqueEvent(String modelName)
    throws DatagramFactoryException
    {
        SemanticType semanticType = getSemanticType(modelName);

        return getContext().getOpaqueDatagramFactory().newEventInstance(semanticType);
    }


    /**
     * Creates a concrete <code>AdvisoryEvent</code> instance corresponding to a specific <code>modelName</code>.
     *
     * @param modelName is the base model name for an <code>AdvisoryEvent</code> which should be instantiated.
     *
     * @return instance of <code>AdvisoryEvent</code> object corresponding to a specific <code>modelName</code>.
     *
     * @throws DatagramFactoryException if event model does not exist in the semantic type cache.
     */
    protected AdvisoryEventDatagram createAdvisoryEvent(String modelName)
    throws DatagramFactoryException
    {
        SemanticType semanticType = getSemanticType(modelName);

        return getContext().getAdvisoryDatagramFactory().newEventInstance(semanticType);
    }


    /**
     * Creates a concrete <code>ExceptionEvent</code> instance corresponding to a specific <code>modelName</code>.
     *
     * @param modelName is the base model name for an <code>ExceptionEvent</code> which should be instantiated.
     *
     * @return instance of <code>ExceptionEvent</code> object corresponding to a specific <code>modelName</code>.
     *
     * @throws DatagramFactoryException if event model does not exist in the semantic type cache.
     */
    protected ExceptionEventDatagram createExceptionEvent(String modelName)
    throws DatagramFactoryException
    {
        SemanticType semanticType = getSemanticType(modelName);

        return getContext().getExceptionDatagramFactory().newEventInstance(semanticType);
    }


    /**
     * Looks up a <code>SemanticType</code> for a model whose name is in <code>modelName</code> argument.
     *
     * @param modelName name of the model for which this method searches for a semantic type.
     *
     * @return <code>SemanticType</code> object for <code>modelName</code>.
     *
     * @throws DatagramFactoryException if no such semantic type exists in the system.
     */
    protected SemanticType getSemanticType(String modelName)
    throws DatagramFactoryException
    {
        SemanticType semanticType =
            getContext().getSemanticTypeCache().lookupSemanticType(modelName);

        // An unknown model name fails with 5014 here rather than passing a null semantic type to
        // newEventInstance.
        if (semanticType == null)
            throw new DatagramFactoryException
                      (5014,
                       ErrorMessages.format("Semantic type [%1$s] does not exist.", modelName));

        return semanticType;
    }


    //
    // ADD/REMOVE PROTOTYPE METHODS
    //


    /**
     * Adds a prototype to the appropriate datagram factory.
     *
     * @param datagramFactory <code>DatagramFactory</code> representing the underlying event source.
     * @param model      model this prototype is based on.
     * @param instanceId instance of a prototype for a new event type to the fabric.
     * @param eventId    name of the event to be created.
     * @param prototypeEvent prototype <code>EventData</code> object.
     * @param notify     <code>true</code> if remote notification should be issued;
     *                   <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException if model or eventid are invalid, or already exist for a specific fabric.
     * @throws FabricSecurityException if a user id associated with a specified event is not
     *         authorized to add it to a specific fabric.
     */
    protected void addPrototype(IAbstractDatagramFactory datagramFactory,
                                String model,
                                String instanceId,
                                String eventId,
                                ImmutableEventDatagram prototypeEvent,
                                boolean notify)
    throws DatagramFactoryException
    {
        // The event id format is validated before any prototype is created. An invalid id raises
        // 5020.
        validateEventId(eventId);

        Prototype prototype =
            datagramFactory.createPrototype(model, instanceId, null);

        addPrototype(datagramFactory, prototype, eventId, prototypeEvent, notify);
    }


    /**
     * Validates an event id.
     *
     * @param eventId event id to check for validity.
     *
     * @throws DatagramFactoryException is event id has invalid format.
     */
    private static void validateEventId(String eventId)
    throws DatagramFactoryException
    {
        try
        {
            SDOUtils.validateEventId(eventId);
        }
        catch (SDOFormatException ex)
        {
            // SDOFormatException is mapped to 5020, keeping only its message.
            throw new DatagramFactoryException(5020,
                                               ex.getMessage());
        }
    }


    /**
     * Adds a system prototype to the appropriate datagram factory.
     *
     * @param datagramFactory <code>DatagramFactory</code> representing the underlying event source.
     * @param model      model this prototype is based on.
     * @param instanceId instance of a prototype for a new event type to the fabric.
     * @param eventId    name of the event to be created.
     * @param prototypeEvent prototype <code>EventData</code> object.
     *
     * @throws DatagramFactoryException if model does not exist in the semantic type cache or
     *                                   semantic type associated with the event already
     *                                   has an existing prototype.
     * @throws FabricSecurityException if a user id associated with a specified event is not
     *         authorized to add it to a specific fabric.
     */
    private void addSystemPrototype(IAbstractDatagramFactory datagramFactory,
                                    String model,
                                    String instanceId,
                                    String eventId,
                                    ImmutableEventDatagram prototypeEvent)
    throws DatagramFactoryException
    {
        // System prototypes skip validateEventId. They go straight to the core method with
        // issystem set to true.
        Prototype prototype =
            datagramFactory.createPrototype(model, instanceId, null);

        doAddPrototypeCore(datagramFactory, prototype, eventId, prototypeEvent, true);
    }


    /**
     * Adds a prototype to the appropriate datagram factory.
     *
     * @param datagramFactory <code>DatagramFactory</code> representing the underlying event source.
     * @param prototype  prototype being added.
     * @param eventId    name of the event to be created.
     * @param prototypeEvent prototype <code>EventData</code> object.
     * @param notify     <code>true</code> if remote notification should be issued;
     *                   <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException if model does not exist in the semantic type cache or
     *                                   semantic type associated with the event already
     *                                   has an existing prototype.
     * @throws FabricSecurityException if a user id associated with a specified event is not
     *         authorized to add it to a specific fabric.
     */
    protected void addPrototype(IAbstractDatagramFactory datagramFactory,
                                Prototype prototype,
                                String eventId,
                                ImmutableEventDatagram prototypeEvent,
                                boolean notify)
    throws DatagramFactoryException
    {
        doAddPrototypeCore(datagramFactory, prototype, eventId, prototypeEvent);
    }


    /**
     * Overloaded version of the core method for non-system prototypes.
     */
    protected ImmutableEventDatagram doAddPrototypeCore(IAbstractDatagramFactory datagramFactory,
                                                        Prototype prototype,
                                                        String eventId,
                                                        ImmutableEventDatagram prototypeEvent)
    throws DatagramFactoryException
    {
        // Every call that arrives through this overload is treated as non-system, so it goes
        // through registration and logging.
        return doAddPrototypeCore(datagramFactory, prototype, eventId, prototypeEvent, false);
    }


    /**
     * Core method which uses a <code>prototype</code> to add a prototypical
     * <code>EventDatagram</code> object to a specific <code>datagramFactory</code>
     * based on eventId.
     *
     * @param datagramFactory <code>DatagramFactory</code> representing the underlying event source.
     * @param prototype  prototype being added.
     * @param eventId    name of the event to be created.
     * @param prototypeEvent prototype <code>EventData</code> object.
     * @param issystem   <code>true</code> if a system prototype is being added.
     *
     * @throws DatagramFactoryException if model does not exist in the semantic type cache or
     *                                   semantic type associated with the event already
     *                                   has an existing prototype.
     * @throws FabricSecurityException if a user id associated with a specified event is not
     *         authorized to add it to a specific fabric.
     */
    private synchronized ImmutableEventDatagram doAddPrototypeCore(IAbstractDatagramFactory datagramFactory,
                                                                   Prototype prototype,
                                                                   String eventId,
                                                                   ImmutableEventDatagram prototypeEvent,
                                                                   boolean issystem)
    throws DatagramFactoryException
    {
        // The factory checks the event id, prototype and datagram before anything is prepared or
        // stored. A rejected registration therefore leaves the factory and the cache unchanged.
        datagramFactory.checkRegistrationParameters(eventId, prototype, prototypeEvent, issystem);

        // From here on, the datagram returned by prepareEventInstance is used in place of the
        // caller's argument. It is also what this method returns, so callers should use the result
        // rather than the object they passed in.
        prototypeEvent = datagramFactory.prepareEventInstance(prototypeEvent, eventId);

        // System prototypes skip the registration step and only go through doAddPrototype.
        // Ordinary prototypes are registered first and then added.
        if (!issystem)
        {
            doRegisterPrototype(datagramFactory, prototype, prototypeEvent);
        }

        doAddPrototype(datagramFactory, prototype, prototypeEvent);

        // Only non-system additions are logged. The bootstrap in addSystemPrototypes stays silent.
        if (!issystem)
        {
            Trace.logInfo(this, prototype.getModelName() + " prototype [" + eventId + "] added.");
        }

        // This check runs after the prototype has already been added. An interrupted thread
        // therefore gets a 5003 failure even though the prototype is in place. isInterrupted does
        // not clear the flag, so the caller still sees the interrupt.
        if (Thread.currentThread().isInterrupted())
            throw new DatagramFactoryException(5003,
                                               "Adding event prototype [" + eventId + "] interrupted.");

        return prototypeEvent;
    }


    /**
     * Performs actions to register prototype for a local fabric.
     *
     * @param datagramFactory     datagram factory in which prototype is registered
     * @param prototype           prototype being registered.
     * @param prototypeEvent      prototype event datagram.
     *
     * @throws DatagramFactoryException if registration failed.
     */
    protected void doRegisterPrototype(IAbstractDatagramFactory datagramFactory,
                                       Prototype prototype,
                                       ImmutableEventDatagram prototypeEvent)
    throws DatagramFactoryException
    {
        datagramFactory.doRegisterPrototype(prototype, prototypeEvent);
    }


    /**
     * Performs actions to add prototype for a local fabric.
     *
     * @param datagramFactory     datagram factory to which prototype is added
     * @param prototype           prototype being added.
     * @param prototypeEvent      prototype event datagram.
     *
     * @throws DatagramFactoryException if adding failed.
     */
    protected void doAddPrototype(IAbstractDatagramFactory datagramFactory,
                                  Prototype prototype,
                                  ImmutableEventDatagram prototypeEvent)
    throws DatagramFactoryException
    {
        datagramFactory.addPrototype(prototype, prototypeEvent);
    }


    /**
     * Removes a prototype from the appropriate datagram factory.
     *
     * @param datagramFactory <code>DatagramFactory</code> representing the underlying event source.
     * @param eventId    name of the event to be removed.
     * @param force      forced removal flag.
     * @param notify     <code>true</code> if remote notification should be issued;
     *                   <code>false</code> otherwise.
     *
     * @throws DatagramFactoryException if failed to remove the prototype.
     * @throws FabricSecurityException
     */
    protected void removePrototype(IAbstractDatagramFactory datagramFactory,
                                   String eventId,
                                   boolean force,
                                   boolean notify)
    throws DatagramFactoryException
    {
        doRemovePrototypeCore(datagramFactory, eventId, force, notify);
    }


    /**
     * Removes a prototype from a datagram factory.
     *
     * @param datagramFactory <code>DatagramFactory</code> representing the underlying event source.
     * @param eventId    name of the event to be removed.
     * @param force      forced removal flag.
     * @param inSysplex  <code>true</code> if sysplex wide propagation of prototype remove is requested.
     *
     * @throws DatagramFactoryException if failed to remove the prototype.
     * @throws FabricSecurityException
     */
    protected void doRemovePrototypeCore(IAbstractDatagramFactory datagramFactory,
                                         String eventId,
                                         boolean force,
                                         boolean inSysplex)
    throws DatagramFactoryException
    {
        // The prototype is looked up in the cache by event id and handed to the chosen factory for
        // removal.
        datagramFactory.removePrototype(prototypeCache.lookupPrototype(eventId));

        Trace.logInfo(this, "Event prototype [" + eventId + "] removed.");

        // The interrupt is checked after removal, so a 5003 failure here means the prototype is
        // already gone.
        if (Thread.currentThread().isInterrupted())
            throw new DatagramFactoryException(5003,
                                               "Removing event prototype [" + eventId + "] interrupted.");
    }


    /**
     * Unregisters a prototype from a datagram factory.
     *
     * @param datagramFactory datagram factory holding the prototype.
     * @param eventId      name of the event associated with this prototype.
     *
     * @throws DatagramFactoryException in case of errors not related to security.
     */
    protected void unregisterPrototype(IAbstractDatagramFactory datagramFactory,
                                       String eventId)
    throws DatagramFactoryException
    {
        datagramFactory.unregisterPrototype(eventId);
    }


    /**
     * Unregisters and removes a prototype from a datagram factory if it exists.
     *
     * @param datagramFactory datagram factory holding the prototype.
     * @param eventId      name of the event associated with this prototype.
     *
     * @throws DatagramFactoryException in case of errors not related to security.
     */
    protected synchronized void removePrototypeSpecial(IAbstractDatagramFactory datagramFactory,
                                                       String eventId)
    throws DatagramFactoryException
    {
        // If the event id is unknown, nothing happens and nothing is logged.
        if ( existsEventId(eventId) )
        {
            // The prototype is unregistered from the factory before it is removed by the prototype
            // taken from the cache.
            datagramFactory.unregisterPrototype(datagramFactory.getPrototype(eventId));

            datagramFactory.removePrototype(prototypeCache.lookupPrototype(eventId));

            Trace.logInfo(this, "Event prototype [" + eventId + "] removed.");
        }
    }


    //
    // INITIALIZATION HELPERS
    //


    /**
     * Bootstrap method to create all required system (i.e. base models in terminology
     * of Data Fabric Server) models in this fabric.
     * Every ancestor type event should have a prototype by default.
     *
     * @throws DatagramFactoryException  if could not add prototype for a specific model as a system prototype.
     */
    protected void addSystemPrototypes(IAbstractDatagramFactory datagramFactory)
    throws DatagramFactoryException
    {
        // One system prototype is added for each datagram entry, and the model name serves as both
        // the model and the instance id.
        for (IAbstractDatagramFactory.DatagramEntry entry : datagramFactory.getDatagramEntries().values())
        {
            addSystemPrototype(datagramFactory,
                               entry.getModel(),
                               entry.getModel(),
                               entry.getPrototypeEventId(),
                               entry.datagram);
        }
    }


    /**
     * Creates a prototype instance name for an event id via <code>PrototypeFactory</code>.
     *
     * @param eventId name production event id.
     *
     * @return prototype instance name.
     */
    protected static String createInstance(String eventId)
    {
        // All public add methods derive their instance id through this call.
        return PrototypeFactory.createInstance(eventId);
    }


    /**
     * Retrieves a prototype for a <code>eventId</code> identifier.
     *
     * @param eventId event id for which a prototype is being requested.
     *
     * @throws DatagramFactoryException if prototype does not exist for this fabric or if implementation is incorrect.
     *
     * @return a prototype for a <code>eventId</code> identifier.
     */
    protected Pair<Prototype, ImmutableEventDatagram> getPrototype(String eventId)
    throws DatagramFactoryException
    {
        // This cast holds only while the field keeps the DatagramPrototypeCacheImpl assigned in
        // the constructor.
        return ((DatagramPrototypeCacheImpl)prototypeCache).getPrototype(eventId);
    }


    /**
     * Prepares on remove prototype validation.
     *
     * @param eventId       event id of the prototype to be removed.
     * @param force         forced removal flag.
     * @param inSysplex     sysplex wide removal flag.
     *
     * @throws DatagramFactoryException if the event id is reserved, predefined or unknown.
     */
    protected void checkOnRemove(String eventId, boolean force, boolean inSysplex)
    throws DatagramFactoryException
    {
        // Reserved system ids are rejected with 5021 first, then predefined ids with 5022, and
        // only then does the existence check for 5031 run.
        if (SDOUtils.isSystemEventId(eventId))
            throw new DatagramFactoryException(5021,
                                               ErrorMessages.format("Event id [%1$s] is reserved for system purposes.", eventId));

        if (SystemEvents.isPredefined(eventId))
            throw new DatagramFactoryException(5022,
                                               "Event id [" + eventId + "] is predefined and cannot be removed.");

        checkPrototypeExistence(eventId);
    }


    /**
     * Basic validation.
     *
     * @param eventId       event id to check.
     *
     * @throws DatagramFactoryException if no prototype exists for the event id.
     */
    protected void checkPrototypeExistence(String eventId)
    throws DatagramFactoryException
    {
        if (!this.existsEventId(eventId))
            throw new DatagramFactoryException(5031,
                                               ErrorMessages.format("Event prototype [%1$s] does not exist.", eventId));
    }


    //
    // STATE
    //


    /** Local cache of event prototypes in this fabric */
    protected DatagramPrototypeCache prototypeCache = null;
}
