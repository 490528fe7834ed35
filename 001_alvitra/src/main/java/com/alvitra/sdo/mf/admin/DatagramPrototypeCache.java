package com.alvitra.sdo.mf.admin;

import com.alvitra.lib.filter.Filter;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;

import java.util.List;

/**
 * Defines container for managing access to datagram prototype definitions.  It declares a set of
 * services that provide for the datagram template framework to retrieve and use user-supplied
 * template definitions.  These definitions are dependent on the specific realization of the
 * model, but are designed to represent the static metadata that structures the model generation
 * rules.  Each prototype defines a dataset consumed by the prototype factory when generating
 * datagram data-objects instances.
 * <BR><BR><B>NOTE:</B>  To be acquired by the datagram factory, an instance of an
 * implementation must be constructed and bound to the {@link DatagramPrototypeFactory} key.
 * This should ALWAYS be performed during configuration of the application
 *
 */
public interface DatagramPrototypeCache
{

    /**
     * Determines validity of prototype required for instance construction.
     *
     * @param eventId  eventId key
     * @return valid flag of prototype instance
     */
    public boolean existsEventId(String eventId);

    /**
     * Specifies semantic type of datagram prototype for instance construction.
     *
     * @param eventId  eventId key
     * @return semantic type of datagram prototype for instance construction
     */
    public String getAncestor(String eventId)
      throws DatagramFactoryException;

    /**
     * Specifies model of datagram prototype for instance construction.
     *
     * @param eventId  eventId key
     * @return model of datagram prototype for instance construction
     */
    public String getModel(String eventId)
      throws DatagramFactoryException;

    /**
     * Returns all datagram prototype identifiers defined in the container.
     *
     * @return eventIds  definition identifiers
     */
    public List<String> listEventIds();

    /**
     * Returns all datagram prototype identifiers defined in the container that are derivatives
     * of specified ancestor.
     * @param ancestor  data object ancestor
     * @return list of matching eventIds
     */
    public List<String> listEventIdsByAncestor(String ancestor);

    /**
     * Returns all datagram prototype identifiers defined in the container that satisfy a filter test.
     * @param filter  filter by which prototypes eventIds are tested
     * @return list of matching eventIds
     */
    public List<String> listEventIdsByFilter(Filter filter);

    /**
     * Retrieves identifier of a datagram prototype that is based on specified prototype model.
     * <BR><B>NOTE:</B>  The prototype provides the definition that defines a specific model.
     * If there are more than one prototypes available that conforms to this model, only one
     * identifier is returned, although it may not be consistent based on container selection.
     *
     * @param prototype  prototype model
     * @return name  definition identifier from registered datagram factories
     */
    public String lookupEventId(Prototype prototype);

    /**
     * Returns a datagram prototype associated with specified definition identifier.
     *
     * @param eventId  eventId key
     * @return the prototype representing model specified by key
     */
    public Prototype lookupPrototype(String eventId);

    /**
     * Returns flag indicating whether prototype instance has ever been registered with cache.
     *
     * @param prototype  prototype model
     * @return true if prototype was registered with the cache
     */
    public boolean existsPrototype(Prototype prototype);

    /**
     * Specifies semantic type of prototype's datagram definition.
     *
     * @param prototype  prototype model
     * @return semantic type of prototype's datagram definition
     */
    public String getAncestor(Prototype prototype)
      throws DatagramFactoryException;
    /**
     * Returns set of datagram prototypes defined in the container.
     *
     * @return list of datagram prototypes defined in the container
     */
    public List<Prototype> getPrototypes();

    /**
     * Returns set of datagram prototypes defined in the container that are derivatives
     * of specified ancestor.
     * @param ancestor  data object ancestor
     * @param deepScan  flag to indicate search on matching type or superclass
     * @return list of datagram prototypes defined in the container
     */
    public List<Prototype> getPrototypesByAncestor(String ancestor, boolean deepScan);

    /**
     * Returns the datagram prototypes defined in the container that maps to specified semantic type.
     * @param semanticType  datagram metadata type
     * @return list of matching prototypes
     */
    public List<Prototype> getPrototypesByDataType(SemanticType semanticType);

    /**
     * Returns all datagram prototype identifiers defined in the container that maps to a datagram
     * metadata type.
     * @param semanticType  datagram metadata type
     * @return list of matching eventIds
     */
    public List<String> listEventIdsByDataType(SemanticType semanticType);

}
