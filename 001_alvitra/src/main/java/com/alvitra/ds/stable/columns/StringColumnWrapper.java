/*
 * Restricts a parent string column to a selection. The copy methods below hand straight to the
 * parent, so their results come from the parent as a whole and ignore this view's selection.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.utils.Selection;

/**
 * A view of a parent string column limited to a selection.
 */
public class StringColumnWrapper extends CategoryStringColumnWrapper implements StringColumn {

    private final StringColumn parent;

    StringColumnWrapper(StringColumn parent, Selection selection) {
        super(parent, selection);
        this.parent = parent;
    }

    @Override
    public StringColumn emptyCopy() {
        return parent.emptyCopy();
    }

    @Override
    public StringColumn emptyCopy(int rowSize) {
        return parent.emptyCopy(rowSize);
    }

    @Override
    public StringColumn copy() {
        return parent.copy();
    }
}
