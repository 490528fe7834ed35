package com.alvitra.sef.group;

import java.util.List;

/**
 * Defines common functionality for maintaining the {@link FabricGroup} objects encapsulated by core fabric.
 */
public interface FabricGroupManager {

    /**
     * 32767 equals Short.MAX_VALUE, the largest value a Java short can hold. This is the declared
     * ceiling on group count, and nothing in this interface checks it.
     */
    public static final int MAX_GROUPS_NUMBER = 32767;

    /**
     * Creates new group of Components with given description.
     *
     * @param name        group name.
     * @param description text describing newly created group.
     * @return {@link FabricGroup} instance representing newly created group .
     * @throws FabricGroupManagerException
     */
    FabricGroup createGroup(String name, String description) throws FabricGroupManagerException;

    /**
     * Drops a group of Components given by its name.
     *
     * @param name a group name.
     * @throws FabricGroupManagerException on any error while removing of the group.
     */
    void dropGroup(String name) throws FabricGroupManagerException;

    /**
     * Looks up the {@link FabricGroup} instance by name if it was already created in fabric group manager.
     *
     * @param name a name of the group to be looked up.
     * @return FabricGroup instance if group with given name is present in Fabric Group Manager.
     */
    FabricGroup lookupGroup(String name);

    /**
     * Checks if group exists in core fabric.
     *
     * @param name a name of group to be checked.
     * @return true if group exists, false otherwise.
     */
    boolean existsGroup(String name);

    /**
     * Gets list of all {@link FabricGroup} objects encapsulated by Fabric Manager.
     *
     * @return list of all {@link FabricGroup} objects encapsulated by Fabric Manager.
     */
    List<FabricGroup> getGroups();

    /**
     * Gets list of names of all {@link FabricGroup} objects encapsulated by Fabric Manager.
     *
     * @return list of names of all {@link FabricGroup} objects encapsulated by Fabric Manager.
     */
    List<String> listGroups();
}
