package com.alvitra.sef.group;

import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.moderator.ComponentReference;

import java.util.List;

/**
 * Represents a group of {@link Component}s handled by Fabric Manager whereas each Component can be a member of
 * multiple groups at the same time.
 * Groups serve for managing events raising, i.e. an event can be restricted in its propagation by its creator with
 * the {@link com.alvitra.sef.enums.EventScope#GROUP} scope.
 * <p>
 * Defines a common functionality for {@link IFabricGroup} implementations: core fabric, fabric's root group and
 * Components.
 */
public interface FabricGroup extends NamedObject, Comparable<NamedObject> {

    /**
     * Gets the description of this group of Components.
     *
     * @return description of this group of Components if set, empty string otherwise.
     */
    String getDescription();

    /**
     * Checks if specified Component is a member of this group.
     *
     * @param componentName the name of a Component.
     * @return true if Component for given name is present in this group, false otherwise.
     */
    boolean hasMember(String componentName);

    /**
     * Checks if this group of Components has any members.
     *
     * @return true if there is members in this group of Components, false otherwise.
     */
    boolean hasMembers();

    /**
     * Gets all members of this group as components references returned by attached Component Moderator(s).
     *
     * @return list of group members returned by all Moderators presented in this group of Components.
     */
    List<ComponentReference> getMembers();

    /**
     * Gets all members of this group as names of registered Components.
     *
     * @return list of group members named as Components they are mapped to.
     */
    List<String> listMembers();
}
