/*
 * Holds one log monitor's settings: a name, a polling interval in milliseconds, two size limits in
 * bytes, a set of event sources, a set of external source type names and a string property map.
 * The three collections start as null and are created on first add, so every query treats null as
 * empty. All collection access is synchronized on the instance, and the getters return new
 * collections rather than the live ones. The clone gives the copy its own source set and property
 * map.
 */
package com.alvitra.tools.log.monitor;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class LogMonitorConfiguration
    extends CloneableDataObject {

    /**
     * Bytes in one megabyte, so both size defaults below come to 10485760 bytes.
     */
    private static final int MB = 1024 * 1024;

    private String name;
    private long interval = 1000;   // 1 second
    private int maxBlockSize = 10 * MB; // 10 MB,
    private int maxSizeOnIteration = 10 * MB;
    /**
     * Lazily created, null until the first addSource; hasSources and getSources report null and
     * empty alike.
     */
    private Set<LogEventSource> sources;
    private Set<String> sourceTypes;
    private Map<String, String> properties;

    public LogMonitorConfiguration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public int getMaxBlockSize() {
        return maxBlockSize;
    }

    public void setMaxBlockSize(int maxBlockSize) {
        this.maxBlockSize = maxBlockSize;
    }

    public int getMaxSizeOnIteration() {
        return maxSizeOnIteration;
    }

    public void setMaxSizeOnIteration(int maxSizeOnIteration) {
        this.maxSizeOnIteration = maxSizeOnIteration;
    }

    /**
     * HashSet.add keeps an existing equal element and drops the new one, so an equal entry is
     * removed first; the set then holds the instance just passed in.
     */
    public synchronized void addSource(LogEventSource source) {
        if(sources == null) {
            sources = new HashSet<>();
        } else {
            sources.remove(source);
        }
        sources.add(source);
    }

    public synchronized boolean removeSource(LogEventSource source) {
        return sources != null && sources.remove(source);
    }

    /**
     * Builds a probe from type and name and removes whatever stored element equals it.
     */
    public synchronized boolean removeSource(String sourceType, String sourceName) {
        return sources != null && sources.remove(new LogEventSource(sourceType, sourceName));
    }

    /**
     * Returns the stored element equal to a probe built from type and name, not the probe itself,
     * so callers can change the instance the set holds; null when there are no sources or no
     * match.
     */
    public synchronized LogEventSource getSource(String sourceType, String sourceName) {
        if(sources != null) {
            LogEventSource model = new LogEventSource(sourceType, sourceName);
            return sources.stream().filter(source -> source.equals(model)).
                findFirst().orElse(null);
        }
        return null;
    }

    public synchronized boolean existsSource(LogEventSource source) {
        return sources != null && sources.contains(source);
    }

    public synchronized boolean existsSource(String sourceType, String sourceName) {
        return existsSource(new LogEventSource(sourceType, sourceName));
    }

    public synchronized boolean hasSources() {
        return sources != null && !sources.isEmpty();
    }

    /**
     * A new list on each call: adding to or removing from it leaves the set unchanged, but its
     * elements are the set's own objects.
     */
    public synchronized List<LogEventSource> getSources() {
        return sources != null ? new ArrayList<>(sources) : new ArrayList<>();
    }

    /**
     * Duplicates are dropped by the set, so adding a type twice keeps one entry.
     */
    public synchronized void addExternalSourceType(String type) {
        if(sourceTypes == null) {
            sourceTypes = new HashSet<>();
        }
        sourceTypes.add(type);
    }

    public synchronized boolean removeExternalSourceType(String type) {
        return sourceTypes != null && sourceTypes.remove(type);
    }

    public synchronized boolean existsExternalSourceType(String type) {
        return sourceTypes != null && sourceTypes.contains(type);
    }

    public synchronized boolean hasExternalSourceTypes() {
        return sourceTypes != null && !sourceTypes.isEmpty();
    }

    public synchronized List<String> getExternalSourceTypes() {
        return sourceTypes != null ? new ArrayList<>(sourceTypes) : new ArrayList<>();
    }

    /**
     * A later put with the same name replaces the earlier value.
     */
    public synchronized void addProperty(String name, String value) {
        initProperties();
        properties.put(name, value);
    }

    public synchronized void removeProperty(String name) {
        if(properties != null) {
            properties.remove(name);
        }
    }

    public synchronized Map<String, String> getProperties() {
        return properties != null ? new HashMap<>(properties) : new HashMap<>();
    }

    public synchronized boolean hasProperties() {
        return properties != null && !properties.isEmpty();
    }

    /**
     * Must run before any write to properties; readers only check for null instead.
     */
    private void initProperties() {
        if(properties == null) {
            properties = new HashMap<>();
        }
    }

    /**
     * The copy gets a new set of cloned sources and a new HashMap of properties, so adding or
     * removing entries on it does not change this object's sources or properties.
     */
    @Override
    public LogMonitorConfiguration clone() {
        LogMonitorConfiguration result =
            (LogMonitorConfiguration) super.clone();
        result.sources = sources != null ?
            sources.stream().map(LogEventSource::clone).collect(Collectors.toSet()) : null;
        result.properties = properties != null ?
            (HashMap<String, String>) ((HashMap<String, String>) properties).clone() : null;
        return result;
    }

}
