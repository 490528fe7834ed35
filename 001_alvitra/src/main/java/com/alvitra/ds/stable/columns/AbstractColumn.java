/*
 * Shared base for columns that keeps the name, comment, id, owning table, position in that table
 * and a cached on-disk size. Each data-change hook forwards the event with the column's index to
 * the owning table, if there is one, and resets the disk size to -1. Row selection comes from the
 * owning table, or covers all data rows when the column is unattached. defrag compacts rows by
 * calling the subclass's moveInternal and setSize.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.ContinuousSelection;
import com.alvitra.ds.stable.utils.Selection;

import java.util.UUID;

public abstract class AbstractColumn implements Column {

    private String id;

    private String name;
    private String comment;

    private SnapshotTable snapshotTable;
    /**
     * Stays -1 until setIndex is called; the table callbacks identify the column by this value.
     */
    private int index = -1;
    /**
     * -1 means unknown; every data hook resets it, so any mutation invalidates a stored size.
     */
    private long sizeOnDisk = -1;

    public AbstractColumn(String name) {

        this.name = name;
        this.comment = "";
        // A new column gets a fresh random UUID, while the metadata constructor reuses the stored
        // id instead.
        this.id = UUID.randomUUID().toString();
    }

    public AbstractColumn(ColumnMetadata metadata) {

        this.name = metadata.getName();
        this.comment = "";
        this.id = metadata.getId();
    }

    @Override
    public String name() {

        return  name;
    }

    @Override
    public Column setName(String name) {

        this.name = name;
        return this;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String comment() {

        return comment;
    }

    @Override
    public void setComment(String comment) {

        this.comment = comment;
    }

    @Override
    public ColumnMetadata columnMetadata() {

        return new ColumnMetadata(this);
    }

    @Override
    public int columnWidth() {

        // The width is at least the header length; e.g. the name "age" with values "7" and "104"
        // gives 3, and a null string counts as "null", which is 4 characters.
        int width = name().length();
        for (int rowNum = 0; rowNum < size(); ++rowNum ) {
            width = Math.max(width, String.valueOf(getString(rowNum)).length());
        }

        return width;
    }

    @Override
    public SnapshotTable getSnapshotTable() {
        return snapshotTable;
    }

    @Override
    public void setSnapshotTable(SnapshotTable snapshotTable) {
        this.snapshotTable = snapshotTable;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public long sizeInMemoryData() {
        // Counts only used rows, e.g. 10 rows of 8 bytes each give 80; sizeInMemoryFull uses the
        // allocated capacity instead.
        return size() * byteSize();
    }

    @Override
    public long sizeInMemoryFull() {
        return capacity() * byteSize();
    }

    @Override
    public long sizeOnDisk() {
        return  sizeOnDisk;
    }

    public void setSizeOnDisk(long sizeOnDisk) {
        this.sizeOnDisk = sizeOnDisk;
    }

    @Override
    public Selection getSelection() {

        // An attached column follows the table's selection; a detached one selects every stored
        // row from 0 to dataSize().
        if (this.snapshotTable != null) {

            return snapshotTable.getSelection();
        } else {

            return new ContinuousSelection(dataSize());
        }
    }

    @Override
    public IntIterator indexIterator() {
        return getSelection().iterator();
    }

    protected void onDataFullyUpdated() {

        if (snapshotTable != null) {
            snapshotTable.onColumnDataFullyUpdated(index);
        }

        sizeOnDisk = -1;
    }

    protected void onDataAppended(int dataIndex) {

        if (snapshotTable != null) {
            snapshotTable.onColumnDataAppended(index, dataIndex);
        }

        sizeOnDisk = -1;
    }

    protected void onDataRemoved(int dataIndex) {

        if (snapshotTable != null) {
            snapshotTable.onColumnDataRemoved(index, dataIndex);
        }

        sizeOnDisk = -1;
    }

    protected void onDataChanged(int dataIndex) {

        if (snapshotTable != null) {
            snapshotTable.onColumnDataChanged(index, dataIndex);
        }

        sizeOnDisk = -1;
    }

    protected void onDataCleared() {

        if (snapshotTable != null) {
            snapshotTable.onColumnDataCleared(index);
        }

        sizeOnDisk = -1;
    }

    @Override
    public void defrag(int[] moveMap, boolean withTrim) {

        // moveMap holds the 1-based target position of each row; 0 drops the row
        int size = 0;
        // Worked example: moveMap {1,0,2} keeps row 0 in place, drops row 1, moves row 2 to
        // position 1, and sets the size to 2.
        for (int from = 0; from < moveMap.length; ++from) {


            int to = moveMap[from];
            if (to > 0) {

                --to;

                if (to != from) {
                    moveInternal(from, to);
                }

                size++;
            }
        }

        // size counts only the rows that were kept, so any trailing data beyond it is cut off.
        setSize(size);

        // Trimming is optional; without it, the spare capacity stays allocated.
        if (withTrim) {
            trimToSize();
        }
    }

    /**
     * Subclass hook that copies the row data at index from into index to.
     */
    protected abstract void moveInternal(int from, int to);

    /**
     * Subclass hook that sets the logical row count after compaction.
     */
    protected abstract void setSize(int size);
}
