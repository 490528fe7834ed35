package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.utils.Selection;

/**
 * The rows of a snapshot picked by a selection, as returned by where() and by the grouping of a
 * summary. The selection holds rows of the underlying table.
 */
public class SnapshotSlice extends SnapshotView {

    public SnapshotSlice(Snapshot parent, Selection selection) {
        super(parent, selection);
    }
}
