/*
 * Holds objects under string keys in a ConcurrentHashMap, each wrapped with its store time, and
 * evicts them by age. put calls ensureSize first, so the map is trimmed before a new entry goes
 * in, while removeExpiredObjects is the sweep an outside cleaner calls. Age is always measured
 * from the store time, so reads through get never extend an entry's life. Sweeps and ensureSize
 * are synchronized on the cache, while get, put, remove and clear go straight to the concurrent
 * map.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.cache;

import com.alvitra.Trace;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectsCache<T> {
    private Map<String, CachedObject<T>> objects = new ConcurrentHashMap<>();
    /**
     * Used only in the debug message logged when entries that have not expired are evicted.
     */
    private Class<T> objectClass;
    private int maxCacheSize;
    /**
     * Share of maxCacheSize that ensureSize trims the map down toward.
     */
    private float cleanupFactor;
    private long expirationTime;

    public ObjectsCache(Class<T> objectClass) {
        maxCacheSize = 10000; // cache 10000 objects by default
        cleanupFactor = 0.75f;
        expirationTime = 60000; //60 seconds
        this.objectClass = objectClass;
    }

    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public T get(String key) {
        final CachedObject<T> object = objects.get(key);
        if (object != null) {
            object.setLastAccessTime();
            return object.getObject();
        }
        return null;
    }

    public T remove(String key) {
        final CachedObject<T> object = objects.remove(key);
        if (object != null) {
            return object.getObject();
        }
        return null;
    }

    public void put(String key, T object) {
        ensureSize();
        objects.put(key, new CachedObject<>(object));
    }


    public void removeExpiredObjects() {
        removeExpiredObjects(false);
    }

    private synchronized int[] removeExpiredObjects(boolean buildHistogram) {
        return removeExpiredObjects(buildHistogram, expirationTime);
    }

    /**
     * Removes entries whose age is at least expirationTime ms and, when asked, counts the
     * survivors per whole second of age: with 60000 ms the array has 61 slots, and an entry aged
     * 12345 ms lands in slot 12.
     */
    private synchronized int[] removeExpiredObjects(boolean buildHistogram, long expirationTime) {
        int[] histogram = null;
        if (buildHistogram) {
            histogram = new int[((int) (expirationTime / 1000)) + 1];
            Arrays.fill(histogram, 0);
        }

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, CachedObject<T>>> iterator = objects.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CachedObject<T>> entry = iterator.next();
            final long offset = now - entry.getValue().getCachedTime();
            if (offset >= expirationTime) {
                iterator.remove();
            } else if (histogram != null) {
                ++histogram[(int) (offset / 1000)];
            }
        }
        return histogram;
    }

    /**
     * Keeps ojects cache size within the limit:
     * - delete expired objects first.
     * - if still more than cleanupFactor * maxCacheSize objects found, remove objects with the oldest cached time
     */
    public synchronized void ensureSize() {
        // The histogram exists only when the map has reached maxCacheSize, and only then does the
        // second stage run.
        int[] histogram = null;
        if (objects.size() >= maxCacheSize) {
            // trying to free expired objects
            histogram = removeExpiredObjects(true);
        }
        final int cleanupSize = (int) (maxCacheSize * cleanupFactor);
        if (histogram != null && objects.size() >= cleanupSize) {
            int countToClean = objects.size() - cleanupSize;
            int i;
            // remove not expired objects
            for (i = histogram.length - 1; i >= 0; --i) {
                countToClean -= histogram[i];
                if (countToClean <= 0) {
                    break;
                }
            }
            Trace.logDebug(this, "WARNING: removing {} not expired objects. Object type {}, cache size {}, max cache size: {}, expiration time: {}ms.", countToClean, objectClass, objects.size(), maxCacheSize, expirationTime);
            // Drops entries aged (i+1) seconds or more, which are the buckets older than i. If the
            // walk never broke, i is -1 and the threshold of 0 empties the map.
            removeExpiredObjects(false, (i+1)*1000);
        }
    }

    public void clear() {
        objects.clear();
    }
}
