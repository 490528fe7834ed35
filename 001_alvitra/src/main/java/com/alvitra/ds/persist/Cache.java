package com.alvitra.ds.persist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The rows of a DataFileCache that are in memory, by position. When the count or the total size
 * of the rows passes its limit, the rows used least recently are saved when they have changed and
 * then leave the cache; rows kept in memory stay.
 */
public class Cache {

    final DataFileCache                   dataFileCache;
    private final HashMap<Integer, CachedObject> objects = new HashMap<>();
    private final int                     capacity;
    private final long                    bytesCapacity;
    private long                          cacheBytesLength;
    private int                           accessCount;

    Cache(DataFileCache dfc) {

        dataFileCache = dfc;
        capacity      = dfc.maxCacheRows > 0 ? dfc.maxCacheRows
                                             : Integer.MAX_VALUE;
        bytesCapacity = dfc.maxCacheBytes > 0 ? dfc.maxCacheBytes
                                              : Long.MAX_VALUE;
    }

    public synchronized int size() {
        return objects.size();
    }

    public synchronized int incrementAccessCount() {
        return ++accessCount;
    }

    /**
     * The row at pos, or null when it is not in the cache.
     */
    public synchronized CachedObject get(int pos) {

        CachedObject object = objects.get(pos);

        if (object != null) {
            object.updateAccessCount(++accessCount);
        }

        return object;
    }

    /**
     * Adds a row; rows leave the cache first when it is full.
     */
    public synchronized void put(int key, CachedObject row) {

        int storageSize = row.getStorageSize();

        if (objects.size() >= capacity
                || storageSize + cacheBytesLength > bytesCapacity) {
            cleanUp(false);
        }

        row.setInMemory(true);
        row.updateAccessCount(++accessCount);

        CachedObject old = objects.put(key, row);

        if (old != null) {
            cacheBytesLength -= old.getStorageSize();
        }

        cacheBytesLength += storageSize;
    }

    /**
     * Removes the row from the cache without saving it.
     */
    public synchronized CachedObject release(int pos) {

        CachedObject object = objects.remove(pos);

        if (object == null) {
            return null;
        }

        cacheBytesLength -= object.getStorageSize();

        object.setInMemory(false);

        return object;
    }

    /**
     * Saves the changed rows and removes the half of the rows that were used least recently,
     * or all rows that are not kept when all is true.
     */
    private void cleanUp(boolean all) {

        ArrayList<CachedObject> candidates = new ArrayList<>();

        for (CachedObject object : objects.values()) {
            if (!object.isKeepInMemory()) {
                candidates.add(object);
            }
        }

        if (candidates.isEmpty()) {
            return;
        }

        CachedObject[] rows = candidates.toArray(new CachedObject[0]);

        if (!all) {
            Arrays.sort(rows, Comparator.comparingInt(CachedObject::getAccessCount));
        }

        int count = all ? rows.length
                        : Math.max(1, rows.length / 2);

        saveRows(rows, count);

        for (int i = 0; i < count; i++) {
            CachedObject object = objects.remove(rows[i].getPos());

            if (object != null) {
                cacheBytesLength -= object.getStorageSize();

                object.destroy();
            }
        }
    }

    /**
     * Saves the rows that have changed among the first count rows, in file order.
     */
    private void saveRows(CachedObject[] rows, int count) {

        CachedObject[] changed = new CachedObject[count];
        int            n       = 0;

        for (int i = 0; i < count; i++) {
            if (rows[i].hasChanged()) {
                changed[n++] = rows[i];
            }
        }

        if (n == 0) {
            return;
        }

        Arrays.sort(changed, 0, n, Comparator.comparingInt(CachedObject::getPos));
        dataFileCache.saveRows(changed, 0, n);
    }

    /**
     * Removes all rows that are not kept, after saving the changed ones.
     */
    public synchronized void forceCleanUp() {
        cleanUp(true);
    }

    /**
     * Saves all rows that have changed; the rows stay in the cache.
     */
    public synchronized void saveAll() {

        CachedObject[] rows = objects.values().toArray(new CachedObject[0]);

        saveRows(rows, rows.length);
    }

    /**
     * Empties the cache without saving.
     */
    public synchronized void clear() {

        for (CachedObject object : objects.values()) {
            object.setInMemory(false);
        }

        objects.clear();

        cacheBytesLength = 0;
    }
}
