package com.alvitra.repository.cache;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.SystemDataObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ArtifactCachePolicy instance contains a set of artifact paths that describes how ArtifactCache should manage 
 * these archives.
 */
public class ArtifactCachePolicy extends CloneableDataObject implements SystemDataObject {

    // The Artifact Cache Policy's timestamp.
    protected long timeStamp = System.currentTimeMillis();

    // Set of scheduled and pending evictions.
    protected Map <String, Date> scheduleMap = Collections.synchronizedMap(new HashMap <String, Date> ());

    /**
     * Returns an iterator over the collection of path identifiers.
     * @return an iterator over the paths in this policy.
     */
    public synchronized Iterator<String> getArtifacts() {
        // Copies the keys under this object's lock so callers can iterate while other threads add
        // or remove artifacts; the returned iterator does not see later changes.
        List <String> artifacts = new ArrayList <String> ();
        for (String artifact : scheduleMap.keySet()) {
            artifacts.add(artifact);
        }
        return artifacts.iterator();
    }

    /**
     * Determines whether this policy contains a scheduled entry for the specified artifact path. More formally, returns 
     * <code>true</code> if, based on this policy, the artifact path name is mapped to an artifact expiration event.
     * @param pathInCache the definite path in cache which is the path down to the latest version the requested 
     *                    artifact.
     * @return <code>true</code> if this policy contains an eviction schedule, otherwise <code>false</code>.
     */
    public synchronized boolean containsArtifact(String pathInCache) {
        // Answers true only when an eviction time has been recorded; a null key behaves as HashMap
        // does.
        return scheduleMap.containsKey(pathInCache);
    }

    /**
     * Adds the specified definite path name to the set of allowed artifact paths. And associates the specified 
     * artifact path name with the specified expiration event time.
     * @param pathInCache the path to the archive in cache.
     * @param eventTime the time of the artifact expiration event.
     */
    public synchronized void addArtifact(String pathInCache, Date eventTime) {
        // Replaces any earlier eviction time for the same path, so each path keeps exactly one
        // schedule.
        scheduleMap.put(pathInCache, eventTime);
    }

    /**
     * Removes the mapping for this artifact path from this policy.
     * @param pathInCache the definite path in cache which is the path down to the latest version the requested 
     *                    artifact.
     */
    public synchronized void removeArtifact(String pathInCache) {
        // Removing a path that has no schedule does nothing.
        scheduleMap.remove(pathInCache);
    }   

    /**
     * Returns the artifact expiration time value to which the specified artifact path name is mapped, or 
     * <code>null</code> if this map contains no mapping for the path name.
     * @param pathInCache the definite path in cache which is the path down to the latest version the requested 
     *                    artifact.
     * @return the artifact expiration time value to which the specified artifact path name is mapped, or 
     *         <code>null</code> if this map contains no mapping for the path name.
     */
    public synchronized Date getScheduledEventTime(String pathInCache) {
        // A null result means no schedule; callers that read times from getArtifacts can still see
        // null if the entry was removed meanwhile.
        return scheduleMap.get(pathInCache);
    }
    
    /**
     * Returns the number of scheduled artifact removal events.
     * @return the number of scheduled artifact removal events.
     */
    public int size() {
        // Not synchronized on this object, but the map itself is synchronized, so the count is
        // consistent though it may be stale.
        return scheduleMap.size();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Date getTimestamp() {
        // Returns a new Date each call, so callers cannot change the stored timestamp.
        return new Date(timeStamp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void touch() {
        // Only touch refreshes the timestamp; adding or removing artifacts leaves it as it was.
        timeStamp = System.currentTimeMillis();
    }
}
