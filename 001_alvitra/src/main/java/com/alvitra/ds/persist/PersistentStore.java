package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

/**
 * The rows of one table together with the roots (accessors) of its indexes. Each table type has
 * its own implementation, made by Logger.newStore.
 */
public interface PersistentStore {

    TableBase getTable();

    long getTimestamp();

    void setTimestamp(long timestamp);

    /**
     * True when the rows are kept in memory only.
     */
    boolean isMemory();

    void setMemory(boolean mode);

    int getAccessCount();

    void set(CachedObject object);

    /** get object */
    CachedObject get(int key);

    /** get object, ensuring future gets will return the same instance of the object */
    CachedObject get(int key, boolean keep);

    CachedObject get(CachedObject object, boolean keep);

    int getStorageSize(int key);

    /** add new object */
    void add(CachedObject object);

    /** builds a row of this store from the image that in holds */
    CachedObject get(RowInputInterface in);

    CachedObject getNewInstance(int size);

    CachedObject getNewCachedObject(Session session, Object object, boolean tx);

    /** remove the persisted image but not the cached copy */
    void removePersistence(int key);

    void removeAll();

    /** remove both persisted and cached copies */
    void remove(int key);

    /** remove the cached copy */
    void release(int key);

    /** commit persisted image */
    void commitPersistence(CachedObject object);

    void delete(Session session, Row row);

    void indexRow(Session session, Row row);

    /**
     * Makes the change of a committed action final: logs it and, for a delete, removes the row.
     */
    void commitRow(Session session, Row row, int changeAction, int txModel);

    /**
     * First step of a two phase commit: the change is logged but the row is not changed.
     */
    void commitRowWith2PCLogOnly(Session session, Row row, int changeAction, int txModel);

    /**
     * Second step of a two phase commit: the row is changed without logging.
     */
    void commitRowWith2PCNoLog(Session session, Row row, int changeAction, int txModel);

    void rollbackRow(Session session, Row row, int changeAction, int txModel);

    void indexRows(Session session);

    RowIterator rowIterator();

    DataFileCache getCache();

    void setCache(DataFileCache cache);

    void release();

    PersistentStore getAccessorStore(Index index);

    CachedObject getAccessor(Index key);

    void setAccessor(Index key, CachedObject accessor);

    void setAccessor(Index key, int accessor);

    long elementCount();

    long elementCount(Session session);

    /**
     * The row count as kept by the store, without reading or visibility checks.
     */
    long elementCountGetOnly();

    int elementCountUnique(Index index);

    void setElementCount(Index key, long size, long uniqueSize);

    void resetAccessorKeys(Index[] keys);

    Index[] getAccessorKeys();

    /**
     * Moves the rows of other into this store, inserting the default at colindex (adjust 1) or
     * dropping that column (adjust -1).
     */
    void moveData(Session session, PersistentStore other, int colindex, int adjust);

    void reindex(Session session, Index index);

    void writeLock();

    void writeUnlock();

    void readLock();

    void readUnlock();
}
