package com.alvitra.sdo;

import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.filter.FilterUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.dispatcher.AbstractDatagramPrototypeCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Default implementation of the datagram prototypes cache.
 * Associates a prototype with an event instance.
 */
class DatagramPrototypeCacheImpl extends AbstractDatagramPrototypeCache
                                 implements DatagramPrototypeCache {

    /**
     * The semantic type cache is used to resolve payload classes to semantic type names.
     */
    DatagramPrototypeCacheImpl(SemanticTypeCache semanticTypeCache) {
        super(semanticTypeCache);
    }

    // These methods are here to work around the access restrictions
    // concerning inheritance.

    @Override
    protected void addPrototype(DatagramFactory datagramFactory, Prototype prototype,
                             ImmutableEventDatagram eventPrototype) throws DatagramFactoryException {
        // These overrides keep the behaviour of the superclass and only widen access so that
        // package code can call them.
        super.addPrototype(datagramFactory, prototype, eventPrototype);
    }

    @Override
    protected void removePrototype(Prototype prototype) throws DatagramFactoryException {
        super.removePrototype(prototype);
    }

    @Override
    public boolean existsPrototype(Prototype prototype) {
        // Looks up prototypes by key, so the lookup depends on equals and hashCode of Prototype.
        return prototypes.containsKey(prototype);
    }

    @Override
    public boolean existsEventId(String eventId) {
        return eventIds.containsKey(eventId);
    }

    // Helper methods

    /**
     * Gets a list of all prototypes having the specified data type.
     * @param dataType Datagram payload data type.
     * @return List of all prototypes having the specified data type.
     */
    @Override
    public List<Prototype> getPrototypesByDataType(SemanticType dataType) {
        // Only prototypes whose data type resolves to a value that is not null and equals
        // dataType's type name are kept.
        return doFilterPrototypesByDataType(dataType).map(entry -> entry.getKey()).collect(Collectors.toList());
    }

    /**
     * Gets a list of all eventIds for prototypes having the specified data type.
     * @param dataType Datagram payload data type.
     * @return List of all eventIds for prototypes having the specified data type.
     */
    @Override
    public List<String> listEventIdsByDataType(SemanticType dataType) {
        return doFilterPrototypesByDataType(dataType).map(entry -> entry.getValue().getEventId()).collect(Collectors.toList());
    }

    /**
     * Fills a map with all prototypes having the specified data type.
     * @param dataType Datagram payload data type.
     * @param result Map of prototypes having the specified data type.
     */
    @Override
    protected void getPrototypesByDataType(SemanticType dataType,
                                    Map<Prototype, ImmutableEventDatagram> result) {
        doFilterPrototypesByDataType(dataType).forEach(entry -> result.put(entry.getKey(), entry.getValue()));
    }

    /**
     * Filter the prototypes by data type name.
     * @param dataType Datagram payload data type.
     * @return Stream of filtered prototypes.
     */
    protected Stream<Map.Entry<Prototype, ImmutableEventDatagram>> doFilterPrototypesByDataType(SemanticType dataType) {
        // Streams over the live prototypes map, so callers must finish using the stream before the
        // map changes.
        return prototypes.entrySet().stream().filter(entry -> {
            String payloadDataType = getDataType(entry.getKey(), entry.getValue());
            return payloadDataType != null && dataType.getTypeName().equals(payloadDataType);
        });
    }

    /**
     * Gets a list of all prototypes having a specific ancestor.
     * @param ancestor Datagram ancestor.
     * @return List of all prototypes having the specified ancestor.
     */
    protected List<Prototype> getPrototypesByAncestor(String ancestor) {
        // Model prototypes are included by default.
        return getPrototypesByAncestor(ancestor, true);
    }

    /**
     * Gets a list of all prototypes having a specific ancestor.
     * @param ancestor Datagram ancestor.
     * @param underlyingDatagram Whether model prototypes are included as well.
     * @return List of all prototypes having the specified ancestor.
     */
    @Override
    public List<Prototype> getPrototypesByAncestor(String ancestor, boolean underlyingDatagram) {
        // Unless requested, exclude prototypes that are models themselves
        return ancestors.keySet().stream().filter(prototype -> 
                                                  ancestors.get(prototype).equals(ancestor) && 
                                                  (underlyingDatagram || !prototype.getModelName().equals(prototype.getInstanceName()))).collect(Collectors.toList());
    }

    /**
     * Gets the prototype's ancestor.
     * @param prototype Datagram prototype.
     * @return The prototype's ancestor.
     * @throws DatagramFactoryException Thrown on error.
     */
    @Override
    public String getAncestor(Prototype prototype) throws DatagramFactoryException {
        // An unknown prototype throws here instead of returning null, unlike doGetAncestor.
        if (!ancestors.containsKey(prototype)) {
            // Event prototype does not exist.
            throw new DatagramFactoryException(ErrorCodes.SDO_EVENT_PROTOTYPE_NOT_EXISTS,
                                               ErrorMessages.format("Event prototype [%1$s] does not exist.",
                                                                    prototype.toString()));
        }
        // Returns null when the prototype is absent.
        return doGetAncestor(prototype);
    }

    /**
     * Looks a the prototype's ancestor.
     * @param prototype Datagram prototype.
     * @return The prototype's ancestor.
     */
    protected String doGetAncestor(Prototype prototype) {
        // Returns null when the prototype is absent.
        return ancestors.get(prototype);
    }

    /**
     * Gets the eventId's ancestor.
     * @param eventId Datagram eventId.
     * @return The eventId's ancestor.
     * @throws DatagramFactoryException Thrown on error.
     */
    @Override
    public String getAncestor(String eventId) throws DatagramFactoryException {
        // The eventId is resolved first so that the error message names the eventId and not the
        // prototype.
        Prototype prototype = lookupPrototype(eventId);
        if (prototype == null) {
            // Event prototype does not exist.
            throw new DatagramFactoryException(ErrorCodes.SDO_EVENT_PROTOTYPE_NOT_EXISTS,
                                               ErrorMessages.format("Event prototype [%1$s] does not exist.",
                                                                    eventId));
        }
        return getAncestor(prototype);
    }

    /**
     * Gets the prototype's model.
     * @param eventId Datagram eventId.
     * @return The prototype's model.
     * @throws DatagramFactoryException Thrown on error.
     */
    @Override
    public String getModel(String eventId) throws DatagramFactoryException {
        Prototype prototype = lookupPrototype(eventId);
        if (prototype == null) {
            // Event prototype does not exist.
            throw new DatagramFactoryException(ErrorCodes.SDO_EVENT_PROTOTYPE_NOT_EXISTS,
                                               ErrorMessages.format("Event prototype [%1$s] does not exist.",
                                                                    eventId));
        }
        return prototype.getModelName();

    }

    /**
     * Gets the matching event id for the specified internal identifier.
     * @param prototype Datagram prototype.
     * @return The matching event id or null if not found.
     */
    @Override
    public String lookupEventId(Prototype prototype) {
        // Returns null both for an unknown prototype and for an entry whose datagram is absent.
        ImmutableEventDatagram eventDatagram = prototypes.get(prototype);
        return eventDatagram != null ? eventDatagram.getEventId() : null;
    }

    @Override
    public Prototype lookupPrototype(String eventId) {
        return doLookupPrototype(eventId);
    }

    /**
     * Looks a prototype id for the specified eventId.
     * @param eventId Datagram eventId.
     * @return The prototype or null if not found.
     */
    Prototype doLookupPrototype(String eventId) {
        // Returns null for an unknown eventId.
        return eventIds.get(eventId);
    }

    /**
     * Looks a prototype id for the specified prototype.
     * @param prototype Datagram prototype.
     * @return The prototype or null if not found.
     */
    Prototype doLookupPrototype(Prototype prototype) {
        ImmutableEventDatagram eventDatagram = prototypes.get(prototype);
        // Follows the datagram's eventId back through eventIds, which yields the registered
        // Prototype instance and not the key that was passed in.
        return eventDatagram != null ? doLookupPrototype(eventDatagram.getEventId()) : null;
    }

    /**
     * Gets a list of all internal identifiers for the registered prototypes.
     * @return List of all registered prototypes.
     */
    @Override
    public List<Prototype> getPrototypes() {
        // Returns a copy of the prototype list in map order, so callers may change it freely.
        List<Prototype> result = new ArrayList<Prototype>(prototypes.size());
        result.addAll(prototypes.keySet());
        return result;
    }

    /**
     * List all datagram event ids.
     * @return List of all datagram event ids.
     */
    @Override
    public List<String> listEventIds() {
        List<String> result = new ArrayList<String>(eventIds.keySet());
        // Sorted so that listings are deterministic.
        Collections.sort(result);
        return result;
    }

    /**
     * List all datagram event ids having the specified ancestor.
     * @param ancestor Prototype ancestor.
     * @return List of all datagram event ids having the specified ancestor.
     */
    @Override
    public List<String> listEventIdsByAncestor(String ancestor) {
        // Every prototype that has an ancestor must also be present in prototypes, or the
        // getEventId call throws a NullPointerException.
        List<String> result = ancestors.keySet().stream().
                                                 filter(prototype -> ancestors.get(prototype).equals(ancestor)).
                                                 map(prototype -> prototypes.get(prototype).getEventId()).
                                                 sorted().
                                                 collect(Collectors.toList());
        return result;
    }

    /**
     * List all datagram event ids matching the specified filter.
     * @param filter Filter.
     * @return List of all datagram event ids matching the specified filter.
     */
    @Override
    public List<String> listEventIdsByFilter(Filter filter) {
        List<String> result = new ArrayList<String>();
        // A literal filter naming an existing eventId is answered directly. A literal that matches
        // nothing falls through to the full scan.
        if (!filter.hasMetacharacters() && eventIds.containsKey(filter.toString())) {
            result.add(filter.toString());
        }
        else {
            result = eventIds.keySet().stream().
                              filter(eventId -> FilterUtils.matches(eventId, filter)).
                              sorted().
                              collect(Collectors.toList());
        }
        return result;
    }

	/**
	 *
	 * Return the clone prototype.
	 * @param prototype Datagram prototype.
	 * @return ImmutableEventDatagram event datagram prototype.
	 * @throws DatagramFactoryException.
	 */
	ImmutableEventDatagram getEventPrototype(Prototype prototype)
                                          throws DatagramFactoryException {
        // Callers get a clone, so changes they make never reach the cached prototype.
        ImmutableEventDatagram eventDatagram = prototypes.get(prototype);
        if (eventDatagram != null) {
            // Return a clone
            try {
                return (ImmutableEventDatagram) SDOUtils.clone(eventDatagram);
            }
            catch (SDOException exception) {
                // A failed clone is wrapped with the eventId so the error can be traced to its
                // prototype.
                throw new DatagramFactoryException(ErrorCodes.SDO_EVENT_PROTOTYPE_CLONING_FAILED,
                                                   "Cloning of event prototype [" + eventDatagram.getEventId() + "] failed.", exception);
            }
        }
        else {
            // Event prototype does not exist.
            throw new DatagramFactoryException(ErrorCodes.SDO_EVENT_PROTOTYPE_NOT_EXISTS,
                                               ErrorMessages.format("Event prototype [%1$s] does not exist.",
                                                                    prototype.toString()));
        }
    }

	/**
	 *
	 * Return the clone prototype.
	 * @param eventId Datagram event id.
	 * @return ImmutableEventDatagram event datagram prototype.
	 * @throws DatagramFactoryException.
	 */
	ImmutableEventDatagram getEventPrototype(String eventId)
                                          throws DatagramFactoryException {
        Prototype prototype = eventIds.get(eventId);
		// An unknown eventId is rejected here so getEventPrototype(Prototype) never receives null.
		if( prototype == null ) {
			throw new DatagramFactoryException(ErrorCodes.SDO_EVENT_PROTOTYPE_NOT_EXISTS,
			                                   ErrorMessages.format("Event prototype [%1$s] does not exist.", eventId));
		}
		return getEventPrototype(prototype);
	}

    Pair<Prototype, ImmutableEventDatagram> getPrototype(String eventId) throws DatagramFactoryException {
        Prototype prototype = eventIds.get(eventId);
        // The returned datagram is a clone, while the Prototype is the instance held in the cache.
        if (prototype != null)
            return new Pair<Prototype, ImmutableEventDatagram>(prototype, getEventPrototype(prototype));
        else
            throw new DatagramFactoryException(ErrorCodes.SDO_EVENT_PROTOTYPE_NOT_EXISTS,
                                               ErrorMessages.format("Event prototype [%1$s] does not exist.",
                                                                    eventId));
    }

    @Override
    protected String getDataType(Prototype prototype, ImmutableEventDatagram eventDatagram) {
        return super.getDataType(prototype, eventDatagram);
    }

    /**
     * Checks the event prototypes for semantic types.
     * @param semanticType Semantic type.
     * @return The checked prototypes having the specified semantic type.
     */
    @Override
    protected List<Pair<Prototype, ImmutableEventDatagram>> checkEventPrototypes(SemanticType semanticType) {
        List<Pair<Prototype, ImmutableEventDatagram>> result = new ArrayList<>();
        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : prototypes.entrySet()) {
            // Only payload events can depend on a semantic type, so all other datagrams are
            // skipped.
            if (entry.getValue() instanceof PayloadEvent) {
                PayloadEvent payloadEvent = (PayloadEvent) entry.getValue();
                // The payload class is resolved to its semantic type name.
                String dataType = payloadEvent.getPayloadClass() != null ?
                                  semanticTypeCache.resolveSemanticClass(payloadEvent.getPayloadClass()) :
                                  entry.getKey().getPayloadType();
                // factory stays null for payload events that are none of data, delta or opaque;
                // only a data type mismatch keeps checkEventPrototype from being called on it.
                IAbstractDatagramFactory factory = null;
                if (payloadEvent instanceof DataEvent || payloadEvent instanceof DeltaEvent)
                    // Data and delta events are considered in the same way.
                    factory = EventDatagramFactory.getInstance();
                else if (payloadEvent instanceof OpaqueEvent)
                    // Datagram factory implement this common logic for opaque prototypes.
                    factory = OpaqueDatagramFactory.getInstance();
                // A payload class takes precedence over the declared payload type.
                if (dataType != null && semanticType.getTypeName().equals(dataType)) {
                    Pair<Prototype, ImmutableEventDatagram> newPrototype = factory.checkEventPrototype(
                            semanticType, entry.getKey(), entry.getValue());
                    // A null second means the prototype did not change. The pair is still added to
                    // result, so the caller receives it either way.
                    if (newPrototype.second != null)
                        // Prototype has changed, replace in cache.
                        entry.setValue(newPrototype.second);
                    // Return metadata to caller.
                    result.add(newPrototype);
                }
            }
        }
        return result;
    }

    /**
     * Clears all prototypes.
     */
    void clear() {
        // The ancestors map is not cleared here.
        eventIds.clear();
        prototypes.clear();
    }
}
