/*
 * Walks the row numbers of the snapshot's selection and wraps each one, together with the
 * snapshot, in a new SnapshotRow.
 */
package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.lists.IntIterator;

import java.util.Iterator;

/**
 * Iterates the shown rows of a snapshot as SnapshotRow objects.
 */
public class RowIterator implements Iterator<SnapshotRow> {

    private final Snapshot snapshot;
    private final IntIterator rows;

    public RowIterator(Snapshot snapshot) {
        this.snapshot = snapshot;
        // The selection iterator is taken once, here, at construction.
        this.rows = snapshot.getSelection().iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public SnapshotRow next() {
        return new SnapshotRow(snapshot, rows.nextInt());
    }
}
