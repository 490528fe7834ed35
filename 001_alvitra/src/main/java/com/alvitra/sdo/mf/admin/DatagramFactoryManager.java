package com.alvitra.sdo.mf.admin;

import java.util.List;

/**
 * Defines container for managing access to datagram factories.  It declares a lookup services
 * that locate anonymous factories for constructing datagram object prototypes built from the
 * various templating services.  These support the default datagram services as well as any
 * overriding and extended third-party implementation to the datagram template framework.
 * <BR><BR><B>NOTE:</B>  To avoid conflicting factory definitions only one instance of a factory
 * is allowed within a fabric context.  The manager registers and provides consumer lookup for
 * all known factories within the datagram domain.
 *
 */
public interface DatagramFactoryManager
{

    /**
     * Adds constructed instance for a datagram factory class to the container (registry).
     *
     * @param instance            factory class
     * @throws DatagramFactoryManagerException if datagram factory instance or class registration fails.
     */
    public void addDatagramFactory(Class instance)
      throws DatagramFactoryManagerException;

    /**
     * Removes a constructed instance from the datagram factory container (registry).
     *
     * @param name  factory name
     * @throws DatagramFactoryManagerException if removal fails.
     */
    public void removeDatagramFactory(String name)
      throws DatagramFactoryManagerException;

    /**
     * Retrieves datagram factory instance by its name.
     *
     * @param name                factory name
     * @return instance datagram factory instance
     */
    public DatagramFactory lookupDatagramFactory(String name);

    /**
     * Retrieves known datagram factory instance by its ancestor type.
     *
     * @param type              ancestor type
     * @return instance datagram factory instance
     */
    public DatagramFactory lookupDatagramFactoryByAncestor(String type);

    /**
     * Retrieves module-specific datagram factory instance by a prototype model.
     *
     * @param prototypeModel  prototype model
     * @return instance datagram factory instance
     */
    public DatagramFactory lookupDatagramFactoryByModel(String prototypeModel);

    /**
     * Lists all class names of datagram factories registered with manager.
     *
     * @return class names of datagram factories
     */
    public List<String> listDatagramFactories();

    /**
     * Retrieves singleton datagram prototype cache for the fabric context.
     *
     * @return instance singleton datagram prototype cache for the context
     */
    public DatagramPrototypeCache getPrototypeCache();

    /**
     * Gets all prototype models supported by registered factories.
     *
     * @return list of prototype models
     */
    public List<String> listPrototypeModels();

}
