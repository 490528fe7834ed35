/*
 * Ties a named, ordered list of flow entries to a layout and a display config, both of which stay
 * null until set.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.List;

public class EventDataFlow extends CloneableDataObject {

    public static String EDFLOW_NAMESPACE = "/shared/workbench/edflow";

    private String name;
    private List<EventDataFlowEntry> entries = new ArrayList<>();
    private EventDataFlowLayout layout;
    private EventDataFlowConfig config;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Entries keep insertion order, and the same entry may be added twice.
     */
    public void addEventDataFlowEntry(EventDataFlowEntry entry){
        entries.add(entry);
    }

    /**
     * Returns the live list, so changes to it change this flow.
     */
    public List<EventDataFlowEntry> getEventDataFlowEntries(){
        return entries;
    }

    public EventDataFlowLayout getLayout() {
        return layout;
    }

    public void setLayout(EventDataFlowLayout layout) {
        this.layout = layout;
    }

    public EventDataFlowConfig getConfig() {
        return config;
    }

    public void setConfig(EventDataFlowConfig config) {
        this.config = config;
    }


    @Override
    public EventDataFlow clone() {
        return (EventDataFlow)super.clone();
    }

}
