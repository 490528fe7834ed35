package com.alvitra.sdo.mf.admin;

import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.OpaqueEvent;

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
public interface DatagramPrototypeFactory
    extends DatagramPrototypeCache
{

    /**
     * Adds the specified prototype model as a new entry in the container using the given definition name.
     * If there is already an entry with this identifier, its definition are replaced with the specified
     * prototype model.
     *
     * @param eventId  eventId key
     * @param prototype  prototype model
     */
    public void addEventPrototype(String eventId, String prototype)
      throws DatagramFactoryException;

    /**
     * Adds the specified prototype instance as a new entry in the container using the given definition
     * identifier. If there is already an entry with this identifier, its definition are replaced with
     * the specified prototype instance.
     *
     * @param eventId                identifier by which definition instance is stored
     * @param instance      definition data object instance
     */
    public void addEventPrototype(String eventId, EventDatagram instance)
      throws DatagramFactoryException;

    /**
     * Adds the data prototype model as a new entry in the container using the given definition
     * identifier. If there is already an entry with this identifier, its definition are replaced
     * with the specified prototype model.
     *
     * @param eventId  eventId key
     * @param prototype  prototype model
     */
    public void addDataEventPrototype(String eventId, String prototype)
      throws DatagramFactoryException;

    /**
     * Adds the specified data event prototype instance as a new entry in the container using the given
     * definition identifier. If there is already an entry with this identifier, its definition are
     * replaced with the specified data event prototype instance.
     *
     * @param eventId                identifier by which definition instance is stored
     * @param instance     definition data object instance
     */
    public void addDataEventPrototype(String eventId, DataEvent instance)
      throws DatagramFactoryException;

    /**
     * Adds the delta prototype model as a new entry in the container using the given definition
     * identifier. If there is already an entry with this identifier, its definition are replaced
     * with the specified prototype model.
     *
     * @param eventId  eventId key
     * @param prototype  prototype model
     */
    public void addDeltaEventPrototype(String eventId, String prototype)
      throws DatagramFactoryException;

    /**
     * Adds the specified delta event prototype instance as a new entry in the container using the given
     * the defined identifier. If there is already an entry with this identifier, its definition are
     * replaced with the specified delta event prototype instance.
     *
     * @param eventId                identifier by which definition instance is stored
     * @param instance     definition data object instance
     */
    public void addDeltaEventPrototype(String eventId, DeltaEvent instance)
      throws DatagramFactoryException;

    /**
     * Removes the specified event prototype definition from the to the container using
     * provided definition-model definition identifier.
     * <BR><B>NOTE:</B>  For safety purposes this can only successfully execute when the event
     * is associated with an known datagram semantic types.  This ensures a less-cognizant
     * container implementation will not accidentally remove data elements that it was not
     * designed to support for external container usage.
     *
     * @param eventId custom entry definition with which prototype instance
     *                  identifier (definition parameters)
     */
    public void removeEventPrototype(String eventId)
      throws DatagramFactoryException;

    /**
     * Adds the opaque prototype model as a new entry in the container using the given definition
     * identifier. If there is already an entry with this identifier, its definition are replaced
     * with the specified prototype model.
     *
     * @param eventId  eventId key
     * @param prototype  prototype model
     */
    public void addOpaqueEventPrototype(String eventId, String prototype)
      throws DatagramFactoryException;

    /**
     * Adds the specified opaque event prototype instance as a new entry in the container using the given
     * definition identifier. If there is already an entry with this identifier, its definition are
     * replaced with the specified opaque event prototype instance.
     *
     * @param eventId                identifier by which definition instance is stored
     * @param instance     definition data object instance
     */
    public void addOpaqueEventPrototype(String eventId, OpaqueEvent instance)
      throws DatagramFactoryException;

    /**
     * Removes the specified opaque prototype definition from the to the container using
     * provided definition-model definition identifier.
     * <BR><B>NOTE:</B>  For safety purposes this can only successfully execute when the event
     * is associated with an known datagram semantic types.  This ensures a less-cognizant
     * container implementation will not accidentally remove data elements that it was not
     * designed to support for external container usage.
     *
     * @param eventId custom entry definition with which prototype instance
     *                  identifier (definition parameters)
     */
    public void removeOpaqueEventPrototype(String eventId)
      throws DatagramFactoryException;

    /**
     * Adds the advisory event prototype model as a new entry in the container using the given
     * definition identifier. If there is already an entry with this identifier, its definition
     * are replaced with the specified prototype model.
     *
     * @param eventId  eventId key
     * @param prototype  prototype model
     */
    public void addAdvisoryPrototype(String eventId, String prototype)
      throws DatagramFactoryException;

    /**
     * Adds the specified advisory prototype instance as a new entry in the container using the
     * given definition identifier. If there is already an entry with this identifier, its definition
     * are replaced with the specified advisory event prototype instance.
     *
     * @param eventId                identifier by which definition instance is stored
     * @param instance     definition data object instance
     */
    public void addAdvisoryPrototype(String eventId, AdvisoryEventDatagram instance)
      throws DatagramFactoryException;

    /**
     * Removes the specified advisory prototype definition from the to the container using
     * provided definition-model definition identifier.
     * <BR><B>NOTE:</B>  For safety purposes this can only successfully execute when the event
     * is associated with an known datagram semantic types.  This ensures a less-cognizant
     * container implementation will not accidentally remove data elements that it was not
     * designed to support for external container usage.
     *
     * @param eventId custom entry definition with which prototype instance
     *                  identifier (definition parameters)
     */
    public void removeAdvisoryPrototype(String eventId)
      throws DatagramFactoryException;

    /**
     * Adds the exception prototype model as a new entry in the container using the given definition
     * identifier. If there is already an entry with this identifier, its definition are replaced with
     * the specified prototype model.
     *
     * @param eventId  eventId key
     * @param prototype  prototype model
     */
    public void addExceptionPrototype(String eventId, String prototype)
      throws DatagramFactoryException;

    /**
     * Adds the specified exception prototype instance as a new entry in the container using the
     * given definition identifier. If there is already an entry with this identifier, its
     * definition are replaced with the specified exception event prototype instance.
     *
     * @param eventId                identifier by which definition instance is stored
     * @param instance     definition data object instance
     */
    public void addExceptionPrototype(String eventId, ExceptionEventDatagram instance)
      throws DatagramFactoryException;

    /**
     * Removes the specified exception prototype definition from the to the container using
     * provided definition-model definition identifier.
     * <BR><B>NOTE:</B>  For safety purposes this can only successfully execute when the event
     * is associated with an known datagram semantic types.  This ensures a less-cognizant
     * container implementation will not accidentally remove data elements that it was not
     * designed to support for external container usage.
     *
     * @param eventId custom entry definition with which prototype instance
     *                  identifier (definition parameters)
     */
    public void removeExceptionPrototype(String eventId)
      throws DatagramFactoryException;

    /**
     * Removes the specified prototype definition from the to the container using provided
     * definition-model definition identifier.
     *
     * @param eventId custom entry definition with which prototype instance
     *                  identifier (definition parameters)
     */
    public void removePrototype(String eventId)
      throws DatagramFactoryException;

    /**
     * Removes the specified prototype definition from the to the container using provided
     * definition-model definition identifier.
     *
     * @param eventId custom entry definition with which prototype instance
     *                  identifier (definition parameters)
     */
    public void removePrototype(String eventId, boolean force)
      throws DatagramFactoryException;

    /**
     * Determines validity of specified prototype required for instance construction.
     *
     * @param eventId  entry name
     * @return valid prototype entry name for container
     */
    public boolean existsPrototype(String eventId);

    /**
     * Determines if specified prototype required instance construction is a super type.
     *
     * @param eventId entry name
     * @return supertype flag
     */
    public boolean isPrototypeGlobal(String eventId);

}
