/*
 * Wraps another store and forwards each call of the store interface to it unchanged, with the same
 * arguments and the same result. Subclasses override only the calls they need to change, as the
 * types check delegate does for building rows from an input, and code handed the delegate reaches
 * the wrapped store through it. No state is kept besides the wrapped store, so the delegate shares
 * all rows, counts, accessors and locks with the store it wraps.
 */
package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

/**
 * A store that passes every call to another store; subclasses change some of the calls. The
 * indexes see the delegate as the store, so their reads go through it.
 */
public class PersistentStoreDelegate implements PersistentStore {

    /**
     * Set once in the constructor and never changed; it is not checked for null, so a null store
     * makes every forwarded call throw NullPointerException. Subclasses read it directly.
     */
    protected final PersistentStore store;

    public PersistentStoreDelegate(PersistentStore store) {
        this.store = store;
    }

    /**
     * The store the calls go to.
     */
    public PersistentStore getStore() {
        // Lets callers reach the wrapped store and so skip any call a subclass overrides.
        return store;
    }

    public TableBase getTable() {
        return store.getTable();
    }

    public long getTimestamp() {
        return store.getTimestamp();
    }

    public void setTimestamp(long timestamp) {
        store.setTimestamp(timestamp);
    }

    public boolean isMemory() {
        return store.isMemory();
    }

    public void setMemory(boolean mode) {
        store.setMemory(mode);
    }

    public int getAccessCount() {
        return store.getAccessCount();
    }

    public void set(CachedObject object) {
        store.set(object);
    }

    public CachedObject get(int key) {
        return store.get(key);
    }

    public CachedObject get(int key, boolean keep) {
        return store.get(key, keep);
    }

    public CachedObject get(CachedObject object, boolean keep) {
        return store.get(object, keep);
    }

    public int getStorageSize(int key) {
        return store.getStorageSize(key);
    }

    public void add(CachedObject object) {
        store.add(object);
    }

    /**
     * The call the types check subclass overrides; here the row is built by the wrapped store.
     */
    public CachedObject get(RowInputInterface in) {
        return store.get(in);
    }

    public CachedObject getNewInstance(int size) {
        return store.getNewInstance(size);
    }

    public CachedObject getNewCachedObject(Session session, Object object, boolean tx) {
        return store.getNewCachedObject(session, object, tx);
    }

    public void removePersistence(int key) {
        store.removePersistence(key);
    }

    public void removeAll() {
        store.removeAll();
    }

    public void remove(int key) {
        store.remove(key);
    }

    public void release(int key) {
        store.release(key);
    }

    public void commitPersistence(CachedObject object) {
        store.commitPersistence(object);
    }

    public void delete(Session session, Row row) {
        store.delete(session, row);
    }

    public void indexRow(Session session, Row row) {
        store.indexRow(session, row);
    }

    /**
     * The commit and rollback calls add no logging or check of their own, so the wrapped store
     * alone decides what is logged and when the row changes.
     */
    public void commitRow(Session session, Row row, int changeAction, int txModel) {
        store.commitRow(session, row, changeAction, txModel);
    }

    public void commitRowWith2PCLogOnly(Session session, Row row, int changeAction, int txModel) {
        store.commitRowWith2PCLogOnly(session, row, changeAction, txModel);
    }

    public void commitRowWith2PCNoLog(Session session, Row row, int changeAction, int txModel) {
        store.commitRowWith2PCNoLog(session, row, changeAction, txModel);
    }

    public void rollbackRow(Session session, Row row, int changeAction, int txModel) {
        store.rollbackRow(session, row, changeAction, txModel);
    }

    public void indexRows(Session session) {
        store.indexRows(session);
    }

    public RowIterator rowIterator() {
        return store.rowIterator();
    }

    public DataFileCache getCache() {
        return store.getCache();
    }

    public void setCache(DataFileCache cache) {
        store.setCache(cache);
    }

    /**
     * Releasing the delegate releases the wrapped store itself, so any other holder of that store
     * sees it released too.
     */
    public void release() {
        store.release();
    }

    /**
     * Whatever the wrapped store returns is passed back; the delegate does not put itself in its
     * place.
     */
    public PersistentStore getAccessorStore(Index index) {
        return store.getAccessorStore(index);
    }

    public CachedObject getAccessor(Index key) {
        return store.getAccessor(key);
    }

    public void setAccessor(Index key, CachedObject accessor) {
        store.setAccessor(key, accessor);
    }

    public void setAccessor(Index key, int accessor) {
        store.setAccessor(key, accessor);
    }

    /**
     * Counts come straight from the wrapped store, with no filtering by this delegate.
     */
    public long elementCount() {
        return store.elementCount();
    }

    public long elementCount(Session session) {
        return store.elementCount(session);
    }

    public long elementCountGetOnly() {
        return store.elementCountGetOnly();
    }

    public int elementCountUnique(Index index) {
        return store.elementCountUnique(index);
    }

    public void setElementCount(Index key, long size, long uniqueSize) {
        store.setElementCount(key, size, uniqueSize);
    }

    public void resetAccessorKeys(Index[] keys) {
        store.resetAccessorKeys(keys);
    }

    public Index[] getAccessorKeys() {
        return store.getAccessorKeys();
    }

    /**
     * other is passed on as given, not unwrapped.
     */
    public void moveData(Session session, PersistentStore other, int colindex, int adjust) {
        store.moveData(session, other, colindex, adjust);
    }

    public void reindex(Session session, Index index) {
        store.reindex(session, index);
    }

    /**
     * Locking through the delegate is the same as locking the wrapped store directly, so each lock
     * taken here must be paired with the matching unlock on either of them.
     */
    public void writeLock() {
        store.writeLock();
    }

    public void writeUnlock() {
        store.writeUnlock();
    }

    public void readLock() {
        store.readLock();
    }

    public void readUnlock() {
        store.readUnlock();
    }
}
