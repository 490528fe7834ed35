package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.DoubleBiPredicate;
import com.alvitra.ds.stable.filtering.DoublePredicate;
import com.alvitra.ds.stable.lists.DoubleArrayList;
import com.alvitra.ds.stable.utils.Selection;

/**
 * A view of a parent double column limited to a selection. Writes and row reads go straight to the
 * parent and use parent row numbers; the queries without a Selection use the view's selection.
 */
public class DoubleColumnWrapper extends ColumnWrapper implements DoubleColumn {

    private final DoubleColumn parent;

    DoubleColumnWrapper(DoubleColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public void append(double value) {
        parent.append(value);
    }

    @Override
    public void set(int row, double value) {
        parent.set(row, value);
    }

    @Override
    public void assignWithValue(double value) {
        parent.assignWithValue(value);
    }

    @Override
    public void fillWithValue(double value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public double get(int row) {
        return parent.get(row);
    }

    /**
     * Returns the parent's full storage, rows outside the selection included.
     */
    @Override
    public DoubleArrayList data() {
        return parent.data();
    }

    @Override
    public DoubleColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public DoubleColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public DoubleColumn copy() {
        return parent.copy();
    }

    @Override
    public Selection select(DoublePredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(DoubleBiPredicate predicate, double value, Selection selection) {
        return parent.select(predicate, value, selection);
    }
}
