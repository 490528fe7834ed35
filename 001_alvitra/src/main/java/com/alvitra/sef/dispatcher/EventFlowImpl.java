/*
 * Mutable record of one event flow: the event, the node and component it runs on, and the entity
 * at the other end with that entity's scope and optional string parameters. Package code fills it
 * through setters after construction, while the EventFlow interface exposes the getters. Equality
 * compares only six naming fields, and clone copies the parameter map so each copy can be edited
 * on its own.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.EventFlow;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.ModeratorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class EventFlowImpl extends CloneableDataObject implements EventFlow
{
    private String eventId;
    /**
     * The constructor does not set this field, so it stays null until setEventModel is called.
     */
    private String eventModel;
    private String nodeName;
    private String componentType;
    private String componentName;
    private ComponentModel componentModel;
    /**
     * There is no setter, so the owner is fixed at construction.
     */
    private String ownerName;
    private EventFlowEntity entity;
    private String entityName;
    private EventScope entityScope;
    /**
     * Stays null until parameters are set or the first one is added; the readers treat null as no
     * parameters.
     */
    private HashMap<String, String> entityParameters;
    private boolean isSystem = false;
    /**
     * New flows start active; only setActive changes this.
     */
    private boolean isActive = true;

    EventFlowImpl(String eventId, String nodeName, String componentType, String componentName,
                  ComponentModel componentModel, String ownerName,
                  EventFlowEntity entity, String entityName, EventScope entityScope,
                  boolean isSystem)
    {
        this.eventId = eventId;
        this.nodeName = nodeName;
        this.componentType = componentType;
        this.componentName = componentName;
        this.componentModel = componentModel;
        this.ownerName = ownerName;
        this.entity = entity;
        this.entityName = entityName;
        this.entityScope = entityScope;
        this.isSystem = isSystem;
    }

    public String getEventId()
    {
        return eventId;
    }

    void setEventId(String eventId)
    {
        this.eventId = eventId;
    }

    public String getEventModel()
    {
        return eventModel;
    }

    void setEventModel(String eventModel)
    {
        this.eventModel = eventModel;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public String getComponentType()
    {
        return componentType;
    }

    void setComponentType(String componentType)
    {
        this.componentType = componentType;
    }

    public String getComponentName()
    {
        return componentName;
    }

    void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }

    /**
     * Built from the current node, type and name, so it reflects any later setter calls.
     */
    String getComponentFullName()
    {
        return ModeratorUtils.makeComponentFullName(nodeName, componentType, componentName);
    }

    public ComponentModel getComponentModel()
    {
        return componentModel;
    }

    void setComponentModel(ComponentModel componentModel)
    {
        this.componentModel = componentModel;
    }

    public String getOwnerName()
    {
        return ownerName;
    }

    public EventFlowEntity getEntity()
    {
        return entity;
    }

    void setEntity(EventFlowEntity entity)
    {
        this.entity = entity;
    }

    public String getEntityName()
    {
        return entityName;
    }

    void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }

    @Override
    public EventScope getEntityScope()
    {
        return entityScope;
    }

    void setEntityScope(EventScope entityScope)
    {
        this.entityScope = entityScope;
    }

    /**
     * Stores the given map itself, so later changes made by the caller show through here.
     */
    void setEntityParameters(HashMap<String, String> entityParameters)
    {
        this.entityParameters = entityParameters;
    }

    public List<String> listEntityParameterNames()
    {
        // Returns a new list that callers can modify without touching the map. When no parameters
        // exist it returns null, not an empty list.
        return entityParameters != null ? new ArrayList<String>(entityParameters.keySet()) : null;
    }

    public String getEntityParameter(String name)
    {
        return entityParameters != null ? entityParameters.get(name) : null;
    }

    void addEntityParameter(String name, String value)
    {
        // Lazy creation keeps entityParameters null for flows without parameters. Putting an
        // existing name replaces its value.
        if (entityParameters == null)
        {
            entityParameters = new HashMap<String, String>();
        }

        entityParameters.put(name, value);
    }

    public boolean isSystem()
    {
        return isSystem;
    }

    public boolean isActive()
    {
        return isActive;
    }

    void setActive(boolean isActive)
    {
        this.isActive = isActive;
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        else if (other instanceof EventFlowImpl)
        {
            EventFlowImpl otherFlow = (EventFlowImpl) other;
            // Model, owner, scope, parameters and the system and active flags are ignored. Two
            // flows with the same event, node, component type and name, entity and entity name are
            // equal even if one of them is inactive. Each field may be null on both sides.
            return Utils.equalsNullSafe(eventId, otherFlow.eventId)
                    && Utils.equalsNullSafe(nodeName, otherFlow.nodeName)
                    && Utils.equalsNullSafe(componentType, otherFlow.componentType)
                    && Utils.equalsNullSafe(componentName, otherFlow.componentName)
                    && Utils.equalsNullSafe(entity, otherFlow.entity)
                    && Utils.equalsNullSafe(entityName, otherFlow.entityName);
        }
        else
        {
            return false;
        }
    }

    public EventFlowImpl clone()
    {
        EventFlowImpl result = (EventFlowImpl) super.clone();
        // After super.clone the map is cloned as well. Its String entries are immutable, so a
        // clone can add or change parameters without affecting the original.
        result.entityParameters = entityParameters != null ? (HashMap<String, String>) entityParameters.clone() : null;
        return result;
    }
}
