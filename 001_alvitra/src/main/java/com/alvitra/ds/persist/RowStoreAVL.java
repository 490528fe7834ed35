package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.index.IndexAVL;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAVL;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of the stores whose rows are kept in AVL indexes (IndexAVL). It keeps the roots of the
 * indexes as accessors, the row count, and does the work that does not depend on where the rows
 * are kept: indexing, the end of changes at commit and rollback, and moving rows to a new store
 * when the table changes.
 */
public abstract class RowStoreAVL implements PersistentStore {

    PersistentStoreCollection manager;
    Index[]                   indexList    = Index.emptyArray;
    CachedObject[]            accessorList = CachedObject.emptyArray;
    TableBase                 table;
    long                      timestamp;
    final AtomicLong          elementCount = new AtomicLong();

    //
    final ReentrantReadWriteLock lock      = new ReentrantReadWriteLock();
    final Lock                   readLock  = lock.readLock();
    final Lock                   writeLock = lock.writeLock();

    public TableBase getTable() {
        return table;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMemory(boolean mode) {}

    public int getAccessCount() {
        return 0;
    }

    public PersistentStore getAccessorStore(Index index) {
        return this;
    }

    public CachedObject getAccessor(Index key) {

        int position = key.getPosition();

        if (position >= accessorList.length) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVL");
        }

        return accessorList[position];
    }

    public void setAccessor(Index key, CachedObject accessor) {

        int position = key.getPosition();

        if (position >= accessorList.length) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVL");
        }

        accessorList[position] = accessor;
    }

    /**
     * Memory stores link their roots by reference; a root given by position is found among the
     * rows of the primary index.
     */
    public void setAccessor(Index key, int accessor) {

        RowIterator it = rowIterator();

        try {
            while (it.hasNext()) {
                Row row = it.getNextRow();

                if (row.getPos() == accessor) {
                    setAccessor(key, ((RowAVL) row).getNode(key.getPosition()));

                    return;
                }
            }
        } finally {
            it.release();
        }

        setAccessor(key, (CachedObject) null);
    }

    public Index[] getAccessorKeys() {
        return indexList;
    }

    /**
     * Takes the indexes of the table. A store with rows keeps the trees of the indexes that stay,
     * and builds the trees of the new ones.
     */
    public void resetAccessorKeys(Index[] keys) {

        writeLock();

        try {
            if (indexList.length == 0 || elementCount.get() == 0
                    || accessorList.length == 0 || accessorList[0] == null) {
                indexList    = keys;
                accessorList = new CachedObject[keys.length];

                return;
            }

            if (indexList == keys) {
                return;
            }

            resetAccessorKeysWithRows(keys);
        } finally {
            writeUnlock();
        }
    }

    /**
     * Changes the indexes of a store that has rows: the nodes of each row are put in the order
     * of the new list and the trees of the new indexes are built.
     */
    void resetAccessorKeysWithRows(Index[] keys) {

        int[]   map            = new int[keys.length];
        boolean primaryChanged = false;

        for (int i = 0; i < keys.length; i++) {
            map[i] = -1;

            for (int j = 0; j < indexList.length; j++) {
                if (indexList[j] == keys[i]) {
                    map[i] = j;

                    break;
                }
            }
        }

        if (map[0] != 0) {
            primaryChanged = true;
        }

        // the rows are taken before the nodes change
        Row[]       rows  = new Row[(int) elementCount.get()];
        int         count = 0;
        RowIterator it    = ((IndexAVL) indexList[0]).firstRowAll(this);

        while (it.hasNext()) {
            if (count == rows.length) {
                rows = java.util.Arrays.copyOf(rows, count * 2 + 1);
            }

            rows[count++] = it.getNextRow();
        }

        CachedObject[] oldAccessors = accessorList;

        indexList    = keys;
        accessorList = new CachedObject[keys.length];

        for (int i = 0; i < keys.length; i++) {
            if (map[i] >= 0 && !primaryChanged) {
                accessorList[i] = oldAccessors[map[i]];
            }
        }

        for (int r = 0; r < count; r++) {
            RowAVL row = (RowAVL) rows[r];

            row.setNodes(map);

            if (primaryChanged) {
                row.delete(this);
            }
        }

        for (int i = 0; i < keys.length; i++) {
            if (map[i] >= 0 && !primaryChanged) {
                continue;
            }

            for (int r = 0; r < count; r++) {
                keys[i].insert(null, this, rows[r]);
            }
        }
    }

    public long elementCount() {
        return elementCount.get();
    }

    /**
     * The count of rows the session can read; all rows without a session.
     */
    public long elementCount(Session session) {

        if (session == null || indexList.length == 0) {
            return elementCount.get();
        }

        return indexList[0].size(session, this);
    }

    public long elementCountGetOnly() {
        return elementCount.get();
    }

    public int elementCountUnique(Index index) {

        if (index.isUnique()) {
            return (int) elementCount.get();
        }

        return ((IndexAVL) index).countUnique(this);
    }

    public void setElementCount(Index key, long size, long uniqueSize) {

        if (key == indexList[0] || key.getPosition() == 0) {
            elementCount.set(size);
        }
    }

    public void indexRow(Session session, Row row) {

        writeLock();

        try {
            int i = 0;

            try {
                for (; i < indexList.length; i++) {
                    indexList[i].insert(session, this, row);
                }
            } catch (RuntimeException e) {

                // the row leaves the indexes it has entered, and the store
                for (--i; i >= 0; i--) {
                    indexList[i].delete(session, this, row);
                }

                ((RowAVL) row).delete(this);
                remove(row.getPos());

                throw e;
            }

            elementCount.incrementAndGet();
        } finally {
            writeUnlock();
        }
    }

    /**
     * Takes the row out of all indexes; the storage of the row is freed by remove.
     */
    public void delete(Session session, Row row) {

        writeLock();

        try {
            for (int i = indexList.length - 1; i >= 0; i--) {
                indexList[i].delete(session, this, row);
            }

            ((RowAVL) row).delete(this);
            elementCount.decrementAndGet();
        } finally {
            writeUnlock();
        }
    }

    /**
     * Inserts all rows into the indexes after the first one, whose trees are built again from
     * the rows of the first index.
     */
    public void indexRows(Session session) {

        writeLock();

        try {
            for (int i = 1; i < indexList.length; i++) {
                reindex(session, indexList[i]);
            }
        } finally {
            writeUnlock();
        }
    }

    /**
     * Builds the tree of the index again from the rows of the first index.
     */
    public void reindex(Session session, Index index) {

        writeLock();

        try {
            int position = index.getPosition();

            if (position == 0 || indexList.length < 2) {
                return;
            }

            RowIterator it    = ((IndexAVL) indexList[0]).firstRowAll(this);
            Row[]       rows  = new Row[(int) elementCount.get()];
            int         count = 0;

            while (it.hasNext()) {
                if (count == rows.length) {
                    rows = java.util.Arrays.copyOf(rows, count * 2 + 1);
                }

                rows[count++] = it.getNextRow();
            }

            setAccessor(index, (CachedObject) null);

            for (int i = 0; i < count; i++) {
                ((RowAVL) rows[i]).getNode(position).delete();
            }

            for (int i = 0; i < count; i++) {
                index.insert(session, this, rows[i]);
            }
        } finally {
            writeUnlock();
        }
    }

    /**
     * All rows of the store, whatever their pending changes.
     */
    public RowIterator rowIterator() {

        if (indexList.length == 0) {
            return emptyIterator();
        }

        return ((IndexAVL) indexList[0]).firstRowAll(this);
    }

    static RowIterator emptyIterator() {

        return new RowIterator() {

            public Row getNextRow() {
                return null;
            }

            public Object[] getNext() {
                return null;
            }

            public boolean hasNext() {
                return false;
            }

            public void remove() {}

            public boolean setRowColumns(boolean[] columns) {
                return false;
            }

            public void release() {}

            public long getRowId() {
                return 0;
            }
        };
    }

    /**
     * Ends a committed change: logs an insert or a delete, and removes a row that is deleted for
     * every transaction.
     */
    public void commitRow(Session session, Row row, int changeAction, int txModel) {

        switch (changeAction) {

            case RowAction.ACTION_INSERT :
                logInsert(session, row);
                break;

            case RowAction.ACTION_DELETE :
                logDelete(session, row);
                break;

            case RowAction.ACTION_INSERT_DELETE :
            case RowAction.ACTION_DELETE_FINAL :
                removeRow(session, row);
                break;

            default :
                break;
        }
    }

    public void commitRowWith2PCLogOnly(Session session, Row row, int changeAction,
                                        int txModel) {

        switch (changeAction) {

            case RowAction.ACTION_INSERT :
                logInsert(session, row);
                break;

            case RowAction.ACTION_DELETE :
                logDelete(session, row);
                break;

            default :
                break;
        }
    }

    public void commitRowWith2PCNoLog(Session session, Row row, int changeAction,
                                      int txModel) {

        switch (changeAction) {

            case RowAction.ACTION_INSERT_DELETE :
            case RowAction.ACTION_DELETE_FINAL :
                removeRow(session, row);
                break;

            default :
                break;
        }
    }

    /**
     * Undoes a change: an inserted row is removed; a deleted row stays, as its RowAction tells.
     */
    public void rollbackRow(Session session, Row row, int changeAction, int txModel) {

        switch (changeAction) {

            case RowAction.ACTION_INSERT :
            case RowAction.ACTION_INSERT_DELETE :
                removeRow(session, row);
                break;

            default :
                break;
        }
    }

    /**
     * Removes the row from the indexes and frees its storage.
     */
    void removeRow(Session session, Row row) {

        writeLock();

        try {
            delete(session, row);
            remove(row.getPos());
        } finally {
            writeUnlock();
        }
    }

    /**
     * Writes the insert to the log of the dataspace store; stores of tables that are not logged
     * do nothing.
     */
    void logInsert(Session session, Row row) {

        if (session != null && table instanceof Table) {
            session.dataspaceStore.dataspaceLogger.writeInsertStatement(session, row,
                    (Table) table);
        }
    }

    void logDelete(Session session, Row row) {

        if (session != null && table instanceof Table) {
            session.dataspaceStore.dataspaceLogger.writeDeleteStatement(session, (Table) table,
                    row.getData());
        }
    }

    /**
     * Moves the rows of other into this store. With colindex -1 the rows are copied, for a new
     * list of indexes; with adjust 1 the default of the column at colindex is inserted, with
     * adjust -1 that column is dropped, and with adjust 0 the column changes its type.
     */
    public void moveData(Session session, PersistentStore other, int colindex, int adjust) {

        Type   oldType  = null;
        Type   newType  = null;
        Object colValue = null;

        if (colindex >= 0) {
            if (adjust > 0) {
                ColumnSchema column = ((Table) table).getColumn(colindex);

                colValue = column.getDefaultValue(session);
            } else if (adjust == 0) {
                oldType = other.getTable().getColumnTypes()[colindex];
                newType = table.getColumnTypes()[colindex];
            }
        }

        RowIterator it = other.rowIterator();

        try {
            while (it.hasNext()) {
                Row      row  = it.getNextRow();
                Object[] o    = row.getData();
                Object[] data = new Object[table.getColumnTypes().length];

                if (colindex < 0) {
                    System.arraycopy(o, 0, data, 0, Math.min(o.length, data.length));
                } else if (adjust == 0) {
                    System.arraycopy(o, 0, data, 0, Math.min(o.length, data.length));

                    data[colindex] = newType.convertToType(session, o[colindex], oldType);
                } else if (adjust > 0) {
                    System.arraycopy(o, 0, data, 0, colindex);

                    data[colindex] = colValue;

                    System.arraycopy(o, colindex, data, colindex + 1,
                                     Math.min(o.length - colindex, data.length - colindex - 1));
                } else {
                    System.arraycopy(o, 0, data, 0, colindex);
                    System.arraycopy(o, colindex + 1, data, colindex,
                                     Math.min(o.length - colindex - 1, data.length - colindex));
                }

                Row newRow = (Row) getNewCachedObject(session, data, false);

                indexRow(session, newRow);
            }
        } catch (DataspaceException e) {
            removeAll();

            throw e;
        } finally {
            it.release();
        }
    }

    public void writeLock() {
        writeLock.lock();
    }

    public void writeUnlock() {
        writeLock.unlock();
    }

    public void readLock() {
        readLock.lock();
    }

    public void readUnlock() {
        readLock.unlock();
    }

    /**
     * Clears the trees of all indexes and the row count.
     */
    void clearAccessors() {

        for (int i = 0; i < accessorList.length; i++) {
            accessorList[i] = null;
        }

        elementCount.set(0);
    }
}
