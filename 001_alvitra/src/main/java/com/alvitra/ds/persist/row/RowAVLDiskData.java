package com.alvitra.ds.persist.row;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.schema.table.TableBase;

import java.io.IOException;

/**
 * A row of a file table: the index nodes stay in memory, the data is the line of the source
 * file. The cache may drop the data of a row that is saved; it is read again from the file when
 * it is used.
 */
public class RowAVLDiskData extends RowAVL {

    final PersistentStore store;
    int                   storageSize;
    int                   accessCount;
    boolean               hasDataChanged;

    /**
     * A new row, not yet in the file.
     */
    public RowAVLDiskData(PersistentStore store, TableBase t, Object[] o) {

        super(t, o);

        this.store = store;

        setNewNodes(store);

        hasDataChanged = true;
    }

    /**
     * A row read from the file.
     */
    public RowAVLDiskData(PersistentStore store, TableBase t,
                          RowInputInterface in) throws IOException {

        super(t, (Object[]) null);

        this.store = store;

        setNewNodes(store);

        position    = in.getPos();
        storageSize = in.getSize();
        rowData     = getRowData(t, in);
    }

    /**
     * Reads the values of a row of the table from in.
     */
    public static Object[] getRowData(TableBase t,
                                      RowInputInterface in) throws IOException {
        return in.readData(t.getColumnTypes());
    }

    /**
     * Takes the data read again from the file.
     */
    public void setData(Object[] data) {
        rowData = data;
    }

    public Object[] getData() {

        Object[] data = rowData;

        if (data == null) {
            store.get(this, false);

            data = rowData;
        }

        return data;
    }

    public boolean isMemory() {
        return false;
    }

    public synchronized void updateAccessCount(int count) {
        accessCount = count;
    }

    public synchronized int getAccessCount() {
        return accessCount;
    }

    public void setStorageSize(int size) {
        storageSize = size;
    }

    public int getStorageSize() {
        return storageSize;
    }

    public boolean hasChanged() {
        return hasDataChanged;
    }

    public void setChanged(boolean changed) {
        hasDataChanged = changed;
    }

    public boolean isKeepInMemory() {
        return false;
    }

    public boolean keepInMemory(boolean keep) {
        return true;
    }

    /**
     * True while the data is held; the nodes are always in memory.
     */
    public boolean isInMemory() {
        return rowData != null;
    }

    public void setInMemory(boolean in) {

        if (!in) {
            rowData = null;
        }
    }

    /**
     * The cache drops the data of the row; the nodes stay in their indexes.
     */
    public void destroy() {
        rowData = null;
    }

    public int getRealSize(RowOutputInterface out) {
        return out.getSize(this);
    }

    public void write(RowOutputInterface out) {

        out.writeSize(storageSize);
        out.writeData(this, table.getColumnTypes());
        out.writeEnd();

        hasDataChanged = false;
    }
}
