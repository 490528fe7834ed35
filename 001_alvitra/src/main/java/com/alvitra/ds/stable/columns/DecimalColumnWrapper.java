package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.utils.Selection;

import java.math.BigDecimal;

/**
 * A view of a parent decimal column limited to a selection. Writes and row reads go straight to
 * the parent and use parent row numbers; the queries without a Selection use the view's selection.
 */
public class DecimalColumnWrapper extends ColumnWrapper implements DecimalColumn {

    private final DecimalColumn parent;

    DecimalColumnWrapper(DecimalColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public void append(long value, int valueScale) {
        parent.append(value, valueScale);
    }

    @Override
    public void append(BigDecimal value) {
        parent.append(value);
    }

    @Override
    public void set(int row, BigDecimal value) {
        parent.set(row, value);
    }

    @Override
    public BigDecimal get(int row) {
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
    public DecimalColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public DecimalColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public DecimalColumn copy() {
        return parent.copy();
    }

    @Override
    public Selection select(LongPredicate predicate, Selection selection) {
        return parent.select(predicate, selection);
    }

    @Override
    public Selection select(LongBiPredicate predicate, long unscaledValue, Selection selection) {
        return parent.select(predicate, unscaledValue, selection);
    }
}
