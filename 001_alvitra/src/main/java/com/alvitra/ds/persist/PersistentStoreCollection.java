package com.alvitra.ds.persist;

/**
 * The row stores of tables, by table: the one of the dataspace store for the tables whose rows
 * all sessions share, and one for each session for the tables whose rows belong to it.
 */
public interface PersistentStoreCollection {

    /**
     * The store of the table, made when the table has none yet.
     */
    PersistentStore getStore(Object key);

    void setStore(Object key, PersistentStore store);

    /**
     * Releases the store of the table and removes it.
     */
    void removeStore(Object key);

    /**
     * Releases all stores.
     */
    void release();
}
