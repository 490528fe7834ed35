package com.alvitra.sdo.mf.admin;

import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.StructuredDataObject;
import com.alvitra.sdo.security.cipher.EventDatagramCipherSuite;

import java.util.List;

/**
 * Defines the datagram framework services that are responsible for centralized management and
 * optimized construction of datagram instances.  These can be utilized to register and
 * provide management of user-dependent datagram definitions.
 *
 * <BR><BR>A datagram model is arranged with respect to three entities:</BR>
 * <BR><BR>(1) DATAGRAM FACTORY
 * <PRE class="quote">
 * EventDatagram                (datagram family)
 *  |
 *  |- DataEvent                 (datagram profile)
 *  |   |- DataEvent (name-value pair data stream)
 *  |       |- DataEvent (substream data stream)
 *  |
 *  |- DeltaEvent                (datagram profile)
 *  |   |- DeltaEvent (name-value pair data delta/journal stream)
 *  |       |- DeltaEvent (substream data delta/journal stream)
 *  |
 *  |- OpaqueEvent               (datagram profile)
 *  |   |- EventWrapperHeader-byte[]/byte[] (opaque data stream)
 *  |
 *  |- AdvisoryEvent             (datagram profile)
 *  |   |- EventWrapperHeader    (advisory notification stream)
 *  |
 *  |- ExceptionEvent            (datagram profile)
 *      |- EventWrapperHeader    (exception notification stream)
 * </PRE>
 * <BR>(2) DATAGRAM PROTOTYPE CACHE
 * <PRE class="quote">
 * Name label                   (event model)
 *  |
 *  |- Prototype EventId         (prototype model)
 *     |
 *     |- eventIdObject (prototype instance)
 * </PRE>
 * <BR>(3) PROTOTYPE FACTORY
 * <PRE class="quote">
 * Ordered List                 (algo-model)
 *  |
 *  |- Data Field A
 *      |
 *      |- DataFieldObject1
 *
 * Name Value Map               (name-model)
 *  |
 *  |- Data Field A
 *  |   |
 *  |   |- DataFieldObject1
 *  |
 *  |- Data Field B
 *  |   |
 *  |   |- DataFieldObject1
 *  |   |    :
 *  |   |- DataFieldObjectN
 *  |
 *  |- Data Field C
 *      |
 *      |- DataFieldObject1
 *           :
 *          DataFieldObjectN
 * </PRE>
 * <BR><BR><B>NOTE:</B>  ALL framework interfaces are declared as public to provide default access
 * to external services and utility operations.  This interface provides for registration of datagram
 * objects that are constructed from various composition of typed, indexed, and attached data objects.
 * To ensure only approved remapping and dataflow contexts are supported, mutator operations are
 * limited and redundant (duplicate) naming and index entities are not approved for storage.  The
 * factory provides for the generation of instances (object built dynamically from a database entry)
 * and streams (object built dynamically with RealTime data content) based on stored prototypes.
 *
 * <BR><BR><B>TERMINOLOGY:</B>
 *
 * <BR> PROTOTYPE
 *   A data management framework component that provides for a storable object definition of an
 *   event not supported in the fabric framework.  Prototypes are assumed stable and consistent
 *   with a specific model of the objects’ real-world/domain-specified entity.
 *
 * <BR> PROTOTYPE CACHE
 *   The cache provides optimized storage and retrieval of prototypes based on raw prototype data
 *   or a specified semantic type.  This cache also delegates all instance construction, streaming,
 *   and marshalling rules to any raw typed data registered within the prototype.
 *
 * <BR> PROTOTYPE FACTORY
 *   Wrapper class that delegates instance activities to coordinate with the prototype cache.  This
 *   also extends the prototype cache to allow lookup by data, name/value pair, or algorithmic content.
 *
 */
public interface DatagramFactory
  extends StructuredDataObject
{

    /**
     * Returns name of the factory.
     *
     * @return name of the factory
     */
    public String getName();

    /**
     * Returns semantic type of the factory.
     *
     * @return semantic type
     */
    public SemanticType getSemanticType();

    /**
     * Returns superclass of datagram supported by factory.
     *
     * @return superclass of datagram
     */
    public String getAncestorType();

    /**
     * To specify a global namespace for the datagram model definitions as well as for the
     * individual prototype definitions.
     *
     * @return global namespace definition.
     */
    public String getPrototypeNamespace();

    /**
     * Lists prototype models present in the factory.
     *
     * @return list of prototype models.
     */
    public List<String> listPrototypeModels();

    /**
     * Lists types of datagrams supported by the factory.
     *
     * @return list of supported datagram semantic types
     */
    public List<SemanticType> getSupportedTypes();

    /**
     * Checks whether factory supports specified prototype model.
     *
     * @param model name of prototype model
     * @return <code>true</code> if prototype models is supported by the factory, <code>false</code> otherwise
     */
    public boolean supportsModel(String model);

    /**
     * Checks whether factory has been defined to open stream for the specified datagram definition.
     *
     * @param eventId datagram definition identifier
     * @return <code>true</code> if datagram definition supported by the factory, <code>false</code> otherwise
     */
    public boolean existsPrototype(String eventId);

    /**
     * Lists all datagram definition identifiers defined in factory.
     *
     * @return list of datagram definition identifiers
     */
    public List<String> listEventIds();

    /**
     * Creates instance of the datagram  associated with specified datagram semantic type.
     *
     * @param semanticType datagram semantic type
     * @return data object instance built from the prototype
     * @throws DatagramFactoryException if model building failed
     */
    public ImmutableEventDatagram newEventInstance(SemanticType semanticType)
      throws DatagramFactoryException;

    /**
     * Creates instance using datagram definition identifier.
     *
     * @param eventId datagram definition identifier
     * @return data object instance built from the prototype
     * @throws DatagramFactoryException if model building failed
     */
    public ImmutableEventDatagram newEventInstance(String eventId)
      throws DatagramFactoryException;

    /**
     * Creates instance as a copy of datagram stream.
     *
     * @param eventId datagram definition identifier
     * @return data object instance built from the prototype
     * @throws DatagramFactoryException if model building failed
     */
    public ImmutableEventDatagram newEventInstanceFrom(String eventId)
      throws DatagramFactoryException;

    /**
     * Creates instance as a copy of another datagram.
     *
     * @param event object containing datagram data
     * @return data object instance built from the event object
     * @throws DatagramFactoryException if model building failed
     */
    public ImmutableEventDatagram newEventInstanceFrom(ImmutableEventDatagram event)
      throws DatagramFactoryException;

    /**
     * Creates instance using specified prototype.
     * <BR><B>NOTE:</B>  If the prototype does not conform to this name label, an exception will be
     * raised.  This allows the factory to be utilized outside of the prototype container if needed.
     *
     * @param prototype prototype
     * @return data object instance built from the prototype
     * @throws DatagramFactoryException if model building failed
     */
    public ImmutableEventDatagram createEvent(Prototype prototype)
      throws DatagramFactoryException;

    /**
     * Creates instance using a defined datagram prototype.
     *
     * @param eventId datagram definition identifier
     * @return data object instance built from a prototype
     * @throws DatagramFactoryException if model building failed
     */
    public ImmutableEventDatagram createEvent(String eventId)
      throws DatagramFactoryException;

    /**
     * Creates an independent clone of the presented instance.  This is useful when immutable
     * instances are required or descendant states are being generated from a common origin.
     *
     * @param event data object instance
     * @return copy of data object instance built from the prototype
     * @throws DatagramFactoryException if model building failed
     */
    public ImmutableEventDatagram cloneEvent(ImmutableEventDatagram event)
      throws DatagramFactoryException;

    /**
     * Gets EventDatagramCipherSuite object for specified model.
     * <BR><B>NOTE:</B>  If there is no specific cipher associated with the  model, the default
     * implementation will suffice.
     *
     * @return constructed instance of cipher suite for model.
     * @throws DatagramFactoryException if model building failed
     */
    public EventDatagramCipherSuite getCipherSuite()
      throws DatagramFactoryException;

}
