package com.alvitra.ds.persist.row;

import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.persist.CachedObject;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

/**
 * A row of a table, or of a result: its data and the position the store gave it. Rows of tables
 * that are changed inside a transaction carry the RowAction of the change.
 */
public class Row implements CachedObject {

    /** the position in the store; a row number for memory rows, a file position for others */
    public int               position;
    public Object[]          rowData;
    public volatile RowAction rowAction;
    protected TableBase      table;

    public Row(TableBase table, Object[] data) {
        this.table   = table;
        this.rowData = data;
    }

    public RowAction getAction() {
        return rowAction;
    }

    /**
     * True when the row is deleted as the session sees it: the last change visible to the
     * session is a delete.
     */
    public boolean isDeleted(Session session) {

        RowAction action = rowAction;

        if (action == null) {
            return false;
        }

        return !action.canRead(session, RowAction.ACTION_READ_MODE);
    }

    public Object[] getData() {
        return rowData;
    }

    public TableBase getTable() {
        return table;
    }

    /**
     * The id of the row in its store.
     */
    public long getId() {
        return position;
    }

    public int getColumnCount() {
        return rowData.length;
    }

    public Object getColumn(int i) {
        return getData()[i];
    }

    /**
     * The size that the index nodes of the row take in its file image.
     */
    public int getNodeStorageSize() {
        return 0;
    }

    public boolean isMemory() {
        return true;
    }

    public void updateAccessCount(int count) {}

    public int getAccessCount() {
        return 0;
    }

    public void setStorageSize(int size) {}

    public int getStorageSize() {
        return 0;
    }

    public int getPos() {
        return position;
    }

    public void setPos(int pos) {
        position = pos;
    }

    public boolean hasChanged() {
        return false;
    }

    public boolean isKeepInMemory() {
        return true;
    }

    public boolean keepInMemory(boolean keep) {
        return true;
    }

    public boolean isInMemory() {
        return true;
    }

    public void setInMemory(boolean in) {}

    public void restore() {}

    public void destroy() {}

    public int getRealSize(RowOutputInterface out) {
        return 0;
    }

    /**
     * A memory row has no file image; the data is written as it is.
     */
    public void write(RowOutputInterface out) {
        out.writeData(this, table.getColumnTypes());
    }

}
