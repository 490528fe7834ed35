package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.ShortBiPredicate;
import com.alvitra.ds.stable.filtering.ShortPredicate;
import com.alvitra.ds.stable.lists.ShortArrayList;
import com.alvitra.ds.stable.utils.Selection;

/**
 * A view of a parent short column limited to a selection. Writes and row reads go straight to the
 * parent and use parent row numbers; the queries without a Selection use the view's selection.
 */
public class ShortColumnWrapper extends ColumnWrapper implements ShortColumn {

    private final ShortColumn parent;

    ShortColumnWrapper(ShortColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public void append(short value) {
        parent.append(value);
    }

    @Override
    public void set(int row, short value) {
        parent.set(row, value);
    }

    @Override
    public void assignWithValue(short value) {
        parent.assignWithValue(value);
    }

    @Override
    public void fillWithValue(short value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public short get(int row) {
        return parent.get(row);
    }

    /**
     * Returns the parent's full storage, rows outside the selection included.
     */
    @Override
    public ShortArrayList data() {
        return parent.data();
    }

    @Override
    public ShortColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public ShortColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public ShortColumn copy() {
        return parent.copy();
    }

    @Override
    public Selection select(ShortPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(ShortBiPredicate predicate, short value, Selection selection) {
        return parent.select(predicate, value, selection);
    }
}
