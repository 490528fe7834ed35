package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.FloatBiPredicate;
import com.alvitra.ds.stable.filtering.FloatPredicate;
import com.alvitra.ds.stable.lists.FloatArrayList;
import com.alvitra.ds.stable.utils.Selection;

/**
 * A view of a parent float column limited to a selection. Writes and row reads go straight to the
 * parent and use parent row numbers; the queries without a Selection use the view's selection.
 */
public class FloatColumnWrapper extends ColumnWrapper implements FloatColumn {

    private final FloatColumn parent;

    FloatColumnWrapper(FloatColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public void append(float value) {
        parent.append(value);
    }

    @Override
    public void set(int row, float value) {
        parent.set(row, value);
    }

    @Override
    public void assignWithValue(float value) {
        parent.assignWithValue(value);
    }

    @Override
    public void fillWithValue(float value, int size) {
        parent.fillWithValue(value, size);
    }

    @Override
    public float get(int row) {
        return parent.get(row);
    }

    /**
     * Returns the parent's full storage, rows outside the selection included.
     */
    @Override
    public FloatArrayList data() {
        return parent.data();
    }

    @Override
    public FloatColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public FloatColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public FloatColumn copy() {
        return parent.copy();
    }

    @Override
    public Selection select(FloatPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(FloatBiPredicate predicate, float value, Selection selection) {
        return parent.select(predicate, value, selection);
    }
}
