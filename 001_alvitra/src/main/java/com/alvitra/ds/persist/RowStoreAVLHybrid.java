/*
 * Keeps the rows of a session's table in memory under AVL indexes and, when disk use is allowed,
 * switches once to a RowStoreAVLDisk over a DataFileCache of its own. While diskStore is null, the
 * inherited memory code runs and rows get positions from rowIdSequence. After the switch, storage,
 * indexing, accessor and key calls go to diskStore, and elementCount is copied back after each
 * indexRow and delete. The switch is made in changeToDiskTable, called from setMemory(false) or
 * from getNewCachedObject when the count reaches maxMemoryRowCount. Commit and rollback use the
 * inherited code with logging turned off.
 */
package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.index.IndexAVL;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAVL;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Store of a table whose rows belong to a session: results, subqueries and temporary tables.
 * The rows are kept in memory; a disk based store moves them to a data file of its own in the
 * temporary directory once they are more than the result memory row limit of the store. Its
 * rows are not logged.
 */
public class RowStoreAVLHybrid extends RowStoreAVL {

    /**
     * Shared by every hybrid store, so no two data files made in the same run get the same name,
     * e.g. directory/session7_3 for the third file.
     */
    private static final AtomicLong fileSequence = new AtomicLong();

    final Session         session;
    final boolean         useDisk;
    /**
     * A limit of zero or less, or no session, becomes Integer.MAX_VALUE, so the count never
     * triggers the switch. With a limit of 1000, the 1001st new row finds elementCount at 1000 and
     * moves the store to disk first.
     */
    final int             maxMemoryRowCount;
    /**
     * Gives memory rows the positions 0, 1, 2 and so on; nothing resets it, so a number is not
     * given out twice.
     */
    final AtomicInteger   rowIdSequence = new AtomicInteger();
    DataFileCache         cache;
    RowStoreAVLDisk       diskStore;

    public RowStoreAVLHybrid(Session session, PersistentStoreCollection manager,
                             TableBase table, boolean diskBased) {

        this.session      = session;
        this.manager      = manager;
        this.table        = table;
        this.useDisk      = diskBased;
        this.indexList    = table.getIndexList();
        this.accessorList = new CachedObject[indexList.length];

        int maxRows = session == null ? 0
                                      : session.dataspaceStore.resultMaxMemoryRows;

        this.maxMemoryRowCount = maxRows <= 0 ? Integer.MAX_VALUE
                                              : maxRows;

        if (manager != null) {
            manager.setStore(table, this);
        }
    }

    public boolean isMemory() {
        return diskStore == null;
    }

    /**
     * Moves the rows to the data file when mode is false; a store on disk stays there.
     */
    public void setMemory(boolean mode) {

        // Only a move to disk is done: setMemory(true) leaves the store as it is, and a store
        // built with diskBased false never moves.
        if (!mode && diskStore == null && useDisk) {
            changeToDiskTable();
        }
    }

    public int getAccessCount() {
        return diskStore == null ? 0
                                 : diskStore.getAccessCount();
    }

    public void set(CachedObject object) {}

    public CachedObject get(int key) {

        // In memory there is no lookup from a position to a row, so a get by key is an error until
        // the switch.
        if (diskStore == null) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLHybrid");
        }

        return diskStore.get(key);
    }

    public CachedObject get(int key, boolean keep) {

        if (diskStore == null) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLHybrid");
        }

        return diskStore.get(key, keep);
    }

    public CachedObject get(CachedObject object, boolean keep) {
        // A memory row is never dropped from memory, so it is returned as given.
        return diskStore == null ? object
                                 : diskStore.get(object, keep);
    }

    public int getStorageSize(int key) {
        return diskStore == null ? 0
                                 : diskStore.getStorageSize(key);
    }

    public void add(CachedObject object) {

        if (diskStore == null) {
            // In memory, adding a row only gives it the next position.
            object.setPos(rowIdSequence.getAndIncrement());
        } else {
            diskStore.add(object);
        }
    }

    public CachedObject get(RowInputInterface in) {

        if (diskStore != null) {
            return diskStore.get(in);
        }

        try {
            // In memory the row read from in becomes a new RowAVL with the next position; it is
            // not indexed here.
            return new RowAVL(table, in.readData(table.getColumnTypes()),
                              rowIdSequence.getAndIncrement(), this);
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(466, e);
        }
    }

    public CachedObject getNewInstance(int size) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLHybrid");
    }

    public CachedObject getNewCachedObject(Session session, Object object, boolean tx) {

        // The check comes before the row is made, so the row that reaches the limit already goes
        // to the file. If changeToDiskTable returns without switching, the row stays in memory and
        // the check runs again for the next row.
        if (diskStore == null && elementCount.get() >= maxMemoryRowCount && useDisk) {
            changeToDiskTable();
        }

        if (diskStore != null) {
            return diskStore.getNewCachedObject(session, object, tx);
        }

        return new RowAVL(table, (Object[]) object, rowIdSequence.getAndIncrement(), this);
    }

    public void removePersistence(int key) {}

    public void removeAll() {

        writeLock();

        try {
            if (diskStore != null) {
                diskStore.removeAll();
            }

            clearAccessors();
        } finally {
            writeUnlock();
        }
    }

    public void remove(int key) {

        if (diskStore != null) {
            diskStore.remove(key);
        }
    }

    public void release(int key) {

        if (diskStore != null) {
            diskStore.release(key);
        }
    }

    public void commitPersistence(CachedObject object) {}

    public void indexRow(Session session, Row row) {

        if (diskStore != null) {
            diskStore.indexRow(session, row);
            // The disk store counts its own rows; copying its count keeps the inherited count
            // methods and the limit check right.
            elementCount.set(diskStore.elementCount());

            return;
        }

        super.indexRow(session, row);
    }

    public void delete(Session session, Row row) {

        if (diskStore != null) {
            diskStore.delete(session, row);
            elementCount.set(diskStore.elementCount());

            return;
        }

        super.delete(session, row);
    }

    public CachedObject getAccessor(Index key) {
        return diskStore == null ? super.getAccessor(key)
                                 : diskStore.getAccessor(key);
    }

    public void setAccessor(Index key, CachedObject accessor) {

        if (diskStore == null) {
            super.setAccessor(key, accessor);
        } else {
            diskStore.setAccessor(key, accessor);
        }
    }

    public void setAccessor(Index key, int accessor) {

        if (diskStore == null) {
            super.setAccessor(key, accessor);
        } else {
            diskStore.setAccessor(key, accessor);
        }
    }

    public void resetAccessorKeys(Index[] keys) {

        if (diskStore != null) {
            diskStore.resetAccessorKeys(keys);

            // RowStoreAVLDisk throws when it has rows and keys is another list, so indexList
            // changes only after that call returns.
            indexList = keys;

            return;
        }

        super.resetAccessorKeys(keys);
    }

    /**
     * Rows of a session are not logged.
     */
    void logInsert(Session session, Row row) {}

    void logDelete(Session session, Row row) {}

    public DataFileCache getCache() {
        return cache;
    }

    public void setCache(DataFileCache cache) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLHybrid");
    }

    /**
     * Drops the rows and deletes the data file of the store.
     */
    public void release() {

        clearAccessors();

        if (diskStore != null) {
            diskStore.release();

            diskStore = null;
        }

        // cache is set only by changeToDiskTable, so a store that stayed in memory has no file to
        // close.
        if (cache != null) {
            cache.close(false);

            cache = null;
        }
    }

    /**
     * Moves the rows to a data file in the temporary directory. Rows with a pending change of a
     * transaction stay in memory, and so does the store when there is no temporary directory.
     */
    void changeToDiskTable() {

        writeLock();

        try {
            // Nothing changes when already on disk, when there is no index to read the rows from,
            // or without a session to name the temporary directory.
            if (diskStore != null || indexList.length == 0 || session == null) {
                return;
            }

            String directory = session.dataspaceStore.dataspaceLogger.getTempDirectoryPath();

            if (directory == null) {
                return;
            }

            RowIterator it = ((IndexAVL) indexList[0]).firstRowAll(this);
            // Sized from the count; it grows to count * 2 + 1 if the index yields more rows.
            Row[]       rows  = new Row[(int) elementCount.get()];
            int         count = 0;

            while (it.hasNext()) {
                Row row = it.getNextRow();

                // The copy is made from the data alone and would lose the pending change.
                // Returning here, before any file is made, leaves the store as it was.
                if (row.rowAction != null) {
                    return;
                }

                if (count == rows.length) {
                    rows = java.util.Arrays.copyOf(rows, count * 2 + 1);
                }

                rows[count++] = row;
            }

            String name = directory + "/session" + session.getId() + "_"
                          + fileSequence.incrementAndGet();

            cache = new DataFileCache(session.dataspaceStore, name, true);

            cache.open(false, 0);

            // This constructor does not register with the collection, so the manager still holds
            // the hybrid store.
            RowStoreAVLDisk newStore = new RowStoreAVLDisk(cache, table, indexList);

            for (int i = 0; i < count; i++) {
                // Each row is copied by its data into a new disk row, placed in the file and
                // inserted into every index of the new store.
                Row newRow = (Row) newStore.getNewCachedObject(session, rows[i].getData(),
                                                               false);

                newStore.indexRow(session, newRow);
            }

            // The memory trees are dropped before diskStore is set; from then on, accessor calls
            // go to the disk store.
            clearAccessors();

            diskStore = newStore;

            elementCount.set(diskStore.elementCount());
        } finally {
            writeUnlock();
        }
    }
}
