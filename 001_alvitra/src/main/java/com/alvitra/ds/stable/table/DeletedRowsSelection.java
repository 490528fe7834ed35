package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.utils.BitmapBackedSelection;
import com.alvitra.ds.stable.utils.Selection;

import java.util.BitSet;

/**
 * The rows of a snapshot table marked as deleted, one bit per row. Deleted rows keep their data
 * until the table is defragmented.
 */
public class DeletedRowsSelection {

    private BitSet rows;
    private int count;
    /**
     * -1 means unknown; every change resets it.
     */
    private long sizeOnDisk = -1;

    public DeletedRowsSelection() {
        this(new BitSet());
    }

    /**
     * Uses the given bitmap without copying it.
     */
    public DeletedRowsSelection(BitSet rows) {
        this.rows = rows;
        this.count = rows.cardinality();
    }

    public boolean contains(int row) {
        return row >= 0 && rows.get(row);
    }

    /**
     * Marks the row deleted and returns false when it already was.
     */
    public boolean add(int row) {
        if (rows.get(row)) {
            return false;
        }
        rows.set(row);
        count++;
        sizeOnDisk = -1;
        return true;
    }

    public int count() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void clear() {
        rows = new BitSet();
        count = 0;
        sizeOnDisk = -1;
    }

    /**
     * Returns a copy of the deleted rows as a selection.
     */
    public Selection getSelection() {
        return new BitmapBackedSelection((BitSet) rows.clone());
    }

    /**
     * Returns a copy of the bitmap.
     */
    public BitSet toBitSet() {
        return (BitSet) rows.clone();
    }

    public long sizeInMemory() {
        return rows.size() / 8;
    }

    public long sizeOnDisk() {
        return sizeOnDisk;
    }

    public void setSizeOnDisk(long sizeOnDisk) {
        this.sizeOnDisk = sizeOnDisk;
    }
}
