/*
 * Models a replication data flow: a name and description, lists of replication source, replica and
 * watcher names, and a layout and display config. addRepSource and addReplica append to a list
 * supplied earlier through its setter. Without one they throw NullPointerException. getWatchers
 * returns a new, unstored empty list while watchers is null. clone is inherited entirely from
 * CloneableDataObject.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for ReplicationDataFlow
 */
public class ReplicationDataFlow extends CloneableDataObject {

    public static String RDFLOW_NAMESPACE = "/shared/workbench/rdflow";

    private String name;
    private String description;
    private List<String> repSources;
    private List<String> replicas;
    private List<String> watchers;
    private ReplicationDataFlowLayout layout;
    private ReplicationDataFlowConfig config;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getRepSources() {
        return repSources;
    }

    public void setRepSources(List<String> repSources) {
        this.repSources = repSources;
    }

    public void addRepSource(String name) {
        // Requires setRepSources to have installed a list first.
        repSources.add(name);
    }

    public List<String> getReplicas() {
        return replicas;
    }

    public void setReplicas(List<String> replicas) {
        this.replicas = replicas;
    }

    public void addReplica(String name) {
        // Requires setReplicas to have installed a list first.
        replicas.add(name);
    }

    public List<String> getWatchers() {
        // The empty list returned for null is not stored, so additions to it are lost.
        return watchers == null ? new ArrayList<String>() : watchers;
    }

    public void setWatchers(List<String> watchers) {
        this.watchers = watchers;
    }

    public ReplicationDataFlowLayout getLayout() {
        return layout;
    }

    public void setLayout(ReplicationDataFlowLayout layout) {
        this.layout = layout;
    }

    public ReplicationDataFlowConfig getConfig() {
        return config;
    }

    public void setConfig(ReplicationDataFlowConfig config) {
        this.config = config;
    }

    @Override
    public ReplicationDataFlow clone() {
        return (ReplicationDataFlow) super.clone();
    }

}
