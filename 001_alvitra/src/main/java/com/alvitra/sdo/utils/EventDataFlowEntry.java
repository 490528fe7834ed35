/*
 * Describes one node of an event data flow: the flow and node names, its component with model,
 * type and name, the entity name and flow entity, and a list of events marked as source or sink.
 * Everything except the event list is set once in the constructor and has no setter.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.ArrayList;
import java.util.List;

public class EventDataFlowEntry extends CloneableDataObject {

    private String eventFlowName;
    private String nodeName;
    private ComponentModel componentModel;
    private String componentType;
    private String componentName;
    private String entityName;
    private EventFlowEntity eventFlowEntity;
    private ArrayList<EntryEvent> flowEntryEvents = new ArrayList<>();


    public EventDataFlowEntry(String eventFlowName, String nodeName, ComponentModel componentModel, String componentType, String componentName, String entityName, EventFlowEntity eventFlowEntity) {
        this.eventFlowName = eventFlowName;
        this.nodeName = nodeName;
        this.componentModel = componentModel;
        this.componentType = componentType;
        this.componentName = componentName;
        this.entityName = entityName;
        this.eventFlowEntity = eventFlowEntity;
    }

    public String getNodeName() {
        return nodeName;
    }

    public ComponentModel getComponentModel() {
        return componentModel;
    }

    public String getComponentType() {
        return componentType;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getEntityName() {
        return entityName;
    }

    public EventFlowEntity getEventFlowEntity() {
        return eventFlowEntity;
    }

    /**
     * Events keep the order they are added in; the same id may appear more than once.
     */
    public void addFlowEntryEvent(EntryEvent flowEntryEvent){
        flowEntryEvents.add(flowEntryEvent);
    }

    /**
     * Returns the live list, so callers can also change it directly.
     */
    public List<EntryEvent> getFlowEntryEvents(){
        return flowEntryEvents;
    }

    public String getEventFlowName() {
        return eventFlowName;
    }

    /**
     * One event on an entry, tagged as SOURCE or SINK.
     */
    public static class EntryEvent {
        public enum EventType{
            SOURCE,
            SINK
        }

        private String eventId;
        private EventType eventType;

        public EntryEvent(String name, EventType eventType){
            // The constructor's name argument becomes the event id.
            this.eventId = name;
            this.eventType = eventType;
        }

        public String getEventId(){
            return eventId;
        }

        public EventType getEventType(){
            return eventType;
        }
    }
}
