/*
 * Adapts a file-queue table to the PersistentStore interface. The element counts come from
 * IndexJFQ.getNodeCount and so from the files manager's row count, and removeAll truncates the
 * queue through the table's files manager. Most cache, accessor, commit, rollback, index and lock
 * methods do nothing, or return null, 0 or an empty array. Rows are therefore reached through
 * IndexJFQ iterators, not through this store's rowIterator or get methods.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.CachedObject;
import com.alvitra.ds.persist.DataFileCache;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.PersistentStoreCollection;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.table.JournalFileQueueTable;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

import java.io.IOException;

/**
 * Implementation of PersistentStore for JFQ.
 *
 */
public class RowStoreJFQ implements PersistentStore {

    private final PersistentStoreCollection persistentStoreCollection;
    private final JournalFileQueueTable     table;
    /**
     * Only set and returned; no other method here reads it.
     */
    private       long                      timestamp;

    public RowStoreJFQ(final PersistentStoreCollection persistentStoreCollection, final JournalFileQueueTable table) {
        this.persistentStoreCollection = persistentStoreCollection;
        this.table = table;
    }

    public TableBase getTable() {
        return table;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isMemory() {
        return false;
    }

    public void setMemory(boolean mode) {

        // do nothing
    }

    public int getAccessCount() {
        return 0;
    }

    public void set(CachedObject object) {

        // do nothing
    }

    public CachedObject get(int key) {
        return null;
    }

    public CachedObject get(int key, boolean keep) {
        return null;
    }

    public CachedObject get(CachedObject object, boolean keep) {
        return null;
    }

    public int getStorageSize(int key) {
        return 0;
    }

    public void add(CachedObject object) {

        // do nothing
    }

    public CachedObject get(RowInputInterface in) {
        return null;
    }

    public CachedObject getNewInstance(int size) {
        return null;
    }

    public CachedObject getNewCachedObject(Session session, Object object, boolean tx) {
        return null;
    }

    public void removePersistence(int key) {

        // do nothing
    }

    /**
     * Empties the whole queue on disk and rethrows an IOException as DataspaceException with the
     * original as cause.
     */
    public void removeAll() {
        try {
            table.getFilesManager().truncate();
        } catch (IOException e) {
            throw new DataspaceException("Failed to truncate file queue.", e);
        }
    }

    public void remove(int key) {

        // do nothing
    }

    public void release(int key) {

        // do nothing
    }

    public void commitPersistence(CachedObject object) {

        // do nothing
    }

    public void delete(Session session, Row row) {

        // do nothing
    }

    public void indexRow(Session session, Row row) {

        // do nothing
    }

    public void commitRow(Session session, Row row, int changeAction, int txModel) {

        // do nothing
    }

    public void commitRowWith2PCLogOnly(
            Session session, Row row, int changeAction,
            int txModel) {
    }

    public void commitRowWith2PCNoLog(
            Session session, Row row, int changeAction,
            int txModel) {
    }

    public void rollbackRow(Session session, Row row, int changeAction, int txModel) {

        // do nothing
    }

    public void indexRows(Session session) {

        // do nothing
    }

    /**
     * Returns null, not an empty iterator, so callers must check for null before iterating.
     */
    public RowIterator rowIterator() {
        return null;
    }

    public DataFileCache getCache() {
        return null;
    }

    public void setCache(DataFileCache cache) {

        // do nothing
    }

    public void release() {

        // do nothing
    }

    public PersistentStore getAccessorStore(Index index) {
        return null;
    }

    public CachedObject getAccessor(Index key) {
        return null;
    }

    public void setAccessor(Index key, CachedObject accessor) {

        // do nothing
    }

    public void setAccessor(Index key, int accessor) {

        // do nothing
    }

    /**
     * Delegates with a null session, which getNodeCount does not use.
     */
    public long elementCount() {
        return elementCount(null);
    }

    /**
     * Counts through the first index in the table's index list, cast to IndexJFQ. That index must
     * have had init called, since getNodeCount asks its manager.
     */
    public long elementCount(Session session) {
        return ((IndexJFQ) table.getIndexList()[0]).getNodeCount(session, this);
    }

    public long elementCountGetOnly() {
        return elementCount(null);
    }

    /**
     * Uses the given index rather than the table's first one, but both reach the same manager row
     * count, so the unique and total counts agree.
     */
    public int elementCountUnique(Index index) {
        return ((IndexJFQ) index).getNodeCount(null, this);
    }

    public void setElementCount(Index key, long count, long unique) {

        // do nothing
    }

    public void resetAccessorKeys(Index[] keys) {

        // do nothing
    }

    /**
     * Builds a new empty array on each call, so the store reports no accessor keys.
     */
    public Index[] getAccessorKeys() {
        return new Index[]{};
    }

    public void moveData(Session session, PersistentStore other, int colindex, int adjust) {

        // do nothing
    }

    public void reindex(Session session, Index index) {

        // do nothing
    }

    /**
     * The four lock methods do nothing, so this store takes no read or write locks itself.
     */
    public void writeLock() {

        // do nothing
    }

    public void writeUnlock() {

        // do nothing
    }

    public void readLock() {

        // do nothing
    }

    public void readUnlock() {

        // do nothing
    }
}
