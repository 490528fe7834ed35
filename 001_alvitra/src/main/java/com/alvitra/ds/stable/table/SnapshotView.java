package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.utils.Selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the read-only views of a snapshot that show some of its rows. The columns of a view are
 * wrappers over the parent's columns limited to the view's selection, so no data is copied.
 */
public abstract class SnapshotView implements Snapshot {

    protected final Snapshot parent;
    protected final Selection selection;

    protected SnapshotView(Snapshot parent, Selection selection) {
        this.parent = parent;
        this.selection = selection;
    }

    public Snapshot getParent() {
        return parent;
    }

    @Override
    public String name() {
        return parent.name();
    }

    @Override
    public int columnCount() {
        return parent.columnCount();
    }

    @Override
    public Column column(int index) {
        return parent.column(index).wrap(selection);
    }

    @Override
    public Column column(String name) {
        return parent.column(name).wrap(selection);
    }

    @Override
    public List<Column> columns() {
        List<Column> result = new ArrayList<>();
        for (int i = 0; i < columnCount(); i++) {
            result.add(column(i));
        }
        return result;
    }

    @Override
    public int rowCount() {
        return selection.size();
    }

    @Override
    public Selection getSelection() {
        return selection;
    }

    @Override
    public SnapshotTable emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " of " + parent.name() + ": " + rowCount() + " rows";
    }
}
