package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.utils.Selection;

/**
 * A view of a parent long column limited to a selection. Writes and row reads go straight to the
 * parent and use parent row numbers; the queries without a Selection use the view's selection.
 */
public class LongColumnWrapper extends ColumnWrapper implements LongColumn {

    private final LongColumn parent;

    LongColumnWrapper(LongColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public void append(long value) {
        parent.append(value);
    }

    @Override
    public void set(int row, long value) {
        parent.set(row, value);
    }

    @Override
    public void assignWithValue(long value) {
        parent.assignWithValue(value);
    }

    @Override
    public void fillWithValue(long value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public long get(int row) {
        return parent.get(row);
    }

    /**
     * Returns the parent's full storage, rows outside the selection included.
     */
    @Override
    public LongArrayList data() {
        return parent.data();
    }

    @Override
    public LongColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public LongColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public LongColumn copy() {
        return parent.copy();
    }

    @Override
    public Selection select(LongPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(LongBiPredicate predicate, long value, Selection selection) {
        return parent.select(predicate, value, selection);
    }
}
