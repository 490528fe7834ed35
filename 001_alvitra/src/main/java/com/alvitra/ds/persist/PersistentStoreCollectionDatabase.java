package com.alvitra.ds.persist;

import com.alvitra.ds.schema.table.TableBase;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The row stores of the tables of a dataspace store whose rows all sessions share, by
 * persistence id. It also gives out the persistence ids of tables and indexes.
 */
public class PersistentStoreCollectionDatabase implements PersistentStoreCollection {

    private final AtomicLong                  persistentStoreIdSequence = new AtomicLong();
    private final HashMap<Long, PersistentStore> rowStoreMap            = new HashMap<>();

    public PersistentStoreCollectionDatabase() {}

    public synchronized void setStore(Object key, PersistentStore store) {

        long persistenceId = ((TableBase) key).getPersistenceId();

        if (store == null) {
            rowStoreMap.remove(persistenceId);
        } else {
            rowStoreMap.put(persistenceId, store);
        }
    }

    public PersistentStore getStore(Object key) {

        TableBase table = (TableBase) key;

        synchronized (this) {
            PersistentStore store = rowStoreMap.get(table.getPersistenceId());

            if (store != null) {
                return store;
            }
        }

        // the store constructors register themselves through setStore
        PersistentStore store = table.database.dataspaceLogger.newStore(null, this, table);

        if (store == null) {
            return null;
        }

        synchronized (this) {
            PersistentStore current = rowStoreMap.get(table.getPersistenceId());

            if (current != null && current != store) {
                return current;
            }

            rowStoreMap.put(table.getPersistenceId(), store);

            return store;
        }
    }

    public void removeStore(Object key) {

        PersistentStore store;

        synchronized (this) {
            store = rowStoreMap.remove(((TableBase) key).getPersistenceId());
        }

        if (store != null) {
            store.release();
        }
    }

    public void release() {

        PersistentStore[] stores;

        synchronized (this) {
            stores = rowStoreMap.values().toArray(new PersistentStore[0]);

            rowStoreMap.clear();
        }

        for (PersistentStore store : stores) {
            store.release();
        }
    }

    /**
     * A new persistence id for a table or an index.
     */
    public long getNextId() {
        return persistentStoreIdSequence.getAndIncrement();
    }
}
