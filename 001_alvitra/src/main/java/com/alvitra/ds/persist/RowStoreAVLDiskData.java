package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAVLDiskData;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

import java.io.IOException;

/**
 * Store of a file table: the index nodes are in memory, the rows are the lines of the source
 * file, read and written through the FileTableCache that the table sets when it is linked.
 */
public class RowStoreAVLDiskData extends RowStoreAVL {

    FileTableCache cache;

    /** the row whose data is being read again */
    private RowAVLDiskData reloadRow;

    public RowStoreAVLDiskData(PersistentStoreCollection manager, Table table) {

        this.manager      = manager;
        this.table        = table;
        this.indexList    = table.getIndexList();
        this.accessorList = new CachedObject[indexList.length];

        manager.setStore(table, this);
    }

    public boolean isMemory() {
        return false;
    }

    public int getAccessCount() {
        return cache == null ? 0
                             : cache.getAccessCount();
    }

    /**
     * The rows of a file table keep their pending change, as their nodes stay in memory.
     */
    public void set(CachedObject object) {}

    public CachedObject get(int key) {
        return cache.get(key, this, false);
    }

    public CachedObject get(int key, boolean keep) {
        return cache.get(key, this, keep);
    }

    /**
     * Reads the data of the row again when the cache has dropped it.
     */
    public synchronized CachedObject get(CachedObject object, boolean keep) {

        if (object.isInMemory()) {
            return object;
        }

        reloadRow = (RowAVLDiskData) object;

        try {
            return cache.get(object, this, keep);
        } finally {
            reloadRow = null;
        }
    }

    public int getStorageSize(int key) {
        return cache.get(key, this, false).getStorageSize();
    }

    public void add(CachedObject object) {

        if (object.getStorageSize() == 0) {
            object.setStorageSize(object.getRealSize(cache.rowOut));
        }

        cache.add(object);
    }

    /**
     * A row of the line that in holds: the row being read again takes the data, otherwise a new
     * row enters the cache.
     */
    public CachedObject get(RowInputInterface in) {

        try {
            if (reloadRow != null && reloadRow.getPos() == in.getPos()) {
                reloadRow.setData(RowAVLDiskData.getRowData(table, in));

                return reloadRow;
            }

            RowAVLDiskData row = new RowAVLDiskData(this, table, in);

            cache.addInit(row);

            return row;
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(484, e);
        }
    }

    /**
     * A row of the line that in holds, for a types check; it does not enter the cache.
     */
    public CachedObject getWithoutCache(RowInputInterface in) {

        try {
            return new RowAVLDiskData(this, table, in);
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(484, e);
        }
    }

    public CachedObject getNewInstance(int size) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLDiskData");
    }

    public CachedObject getNewCachedObject(Session session, Object object, boolean tx) {

        RowAVLDiskData row = new RowAVLDiskData(this, table, (Object[]) object);

        add(row);

        return row;
    }

    /**
     * Clears the line of the row in the file.
     */
    public void removePersistence(int key) {
        cache.removePersistence(cache.get(key, this, false));
    }

    public void removeAll() {

        writeLock();

        try {
            clearAccessors();
        } finally {
            writeUnlock();
        }
    }

    public void remove(int key) {

        if (cache != null) {
            cache.remove(key, this);
        }
    }

    public void release(int key) {

        if (cache != null) {
            cache.release(key);
        }
    }

    /**
     * Writes the line of the row.
     */
    public void commitPersistence(CachedObject row) {
        cache.saveRow(row);
    }

    /**
     * A file table writes an inserted row at once (FileTable.insertData); a committed delete
     * clears the line of the row.
     */
    public void commitRow(Session session, Row row, int changeAction, int txModel) {

        switch (changeAction) {

            case RowAction.ACTION_DELETE :
                cache.removePersistence(row);
                break;

            case RowAction.ACTION_INSERT_DELETE :
            case RowAction.ACTION_DELETE_FINAL :
                removeRow(session, row);
                break;

            default :
                break;
        }
    }

    /**
     * File tables are not logged: the file holds their rows.
     */
    public void commitRowWith2PCLogOnly(Session session, Row row, int changeAction,
                                        int txModel) {}

    public void commitRowWith2PCNoLog(Session session, Row row, int changeAction,
                                      int txModel) {
        commitRow(session, row, changeAction, txModel);
    }

    /**
     * An inserted row was written to the file; its line is cleared and the row removed.
     */
    public void rollbackRow(Session session, Row row, int changeAction, int txModel) {

        switch (changeAction) {

            case RowAction.ACTION_INSERT :
            case RowAction.ACTION_INSERT_DELETE :
                cache.removePersistence(row);
                removeRow(session, row);
                break;

            default :
                break;
        }
    }

    public DataFileCache getCache() {
        return cache;
    }

    public void setCache(DataFileCache cache) {
        this.cache = (FileTableCache) cache;
    }

    public void release() {

        removeAll();

        cache = null;
    }
}
