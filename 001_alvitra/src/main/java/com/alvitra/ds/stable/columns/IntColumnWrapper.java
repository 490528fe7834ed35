package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.IntBiPredicate;
import com.alvitra.ds.stable.filtering.IntPredicate;
import com.alvitra.ds.stable.lists.IntArrayList;
import com.alvitra.ds.stable.utils.Selection;

/**
 * A view of a parent int column limited to a selection. Writes and row reads go straight to the
 * parent and use parent row numbers; the queries without a Selection use the view's selection.
 */
public class IntColumnWrapper extends ColumnWrapper implements IntColumn {

    private final IntColumn parent;

    IntColumnWrapper(IntColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public void append(int value) {
        parent.append(value);
    }

    @Override
    public void set(int row, int value) {
        parent.set(row, value);
    }

    @Override
    public void assignWithValue(int value) {
        parent.assignWithValue(value);
    }

    @Override
    public void fillWithValue(int value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public int get(int row) {
        return parent.get(row);
    }

    /**
     * Returns the parent's full storage, rows outside the selection included.
     */
    @Override
    public IntArrayList data() {
        return parent.data();
    }

    @Override
    public IntColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public IntColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public IntColumn copy() {
        return parent.copy();
    }

    @Override
    public Selection select(IntPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(IntBiPredicate predicate, int value, Selection selection) {
        return parent.select(predicate, value, selection);
    }
}
