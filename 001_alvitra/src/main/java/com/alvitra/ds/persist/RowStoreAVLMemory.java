package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.persist.row.RowAVL;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Store of a memory table: the rows and their index nodes are objects in memory, linked by
 * reference. The position of a row is a number given in the order the rows are made; it only
 * orders rows with equal keys.
 */
public class RowStoreAVLMemory extends RowStoreAVL {

    final AtomicInteger rowIdSequence = new AtomicInteger();

    public RowStoreAVLMemory(PersistentStoreCollection manager, Table table) {

        this.manager      = manager;
        this.table        = table;
        this.indexList    = table.getIndexList();
        this.accessorList = new CachedObject[indexList.length];

        manager.setStore(table, this);
    }

    public boolean isMemory() {
        return true;
    }

    /**
     * Memory rows have no file image to take state from.
     */
    public void set(CachedObject object) {}

    public CachedObject get(int key) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLMemory");
    }

    public CachedObject get(int key, boolean keep) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLMemory");
    }

    /**
     * A memory row is always in memory.
     */
    public CachedObject get(CachedObject object, boolean keep) {
        return object;
    }

    public int getStorageSize(int key) {
        return 0;
    }

    /**
     * Gives the row its position.
     */
    public void add(CachedObject object) {
        object.setPos(rowIdSequence.getAndIncrement());
    }

    /**
     * Makes a row of the values that in holds.
     */
    public CachedObject get(RowInputInterface in) {

        try {
            Object[] data = in.readData(table.getColumnTypes());

            return new RowAVL(table, data, rowIdSequence.getAndIncrement(), this);
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(466, e);
        }
    }

    public CachedObject getNewInstance(int size) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLMemory");
    }

    public CachedObject getNewCachedObject(Session session, Object object, boolean tx) {
        return new RowAVL(table, (Object[]) object, rowIdSequence.getAndIncrement(), this);
    }

    /**
     * A memory row has no persisted image.
     */
    public void removePersistence(int key) {}

    public void removeAll() {

        writeLock();

        try {
            clearAccessors();
        } finally {
            writeUnlock();
        }
    }

    /**
     * A memory row leaves memory when nothing refers to it; nothing is freed here.
     */
    public void remove(int key) {}

    public void release(int key) {}

    public void commitPersistence(CachedObject object) {}

    public DataFileCache getCache() {
        return null;
    }

    public void setCache(DataFileCache cache) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLMemory");
    }

    public void release() {
        removeAll();
    }
}
