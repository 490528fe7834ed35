/*
 * Presents a CategoryColumn restricted to selected rows, with row access inherited from
 * CategoryStringColumnWrapper. selectIf and toIntColumn are forwarded to the parent, so they act
 * on all of its rows, not only the selected ones.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.StringPredicate;
import com.alvitra.ds.stable.utils.Selection;

public class CategoryColumnWrapper extends CategoryStringColumnWrapper implements CategoryColumn {

    private final CategoryColumn parent;

    CategoryColumnWrapper(CategoryColumn parent, Selection sourceRowList) {
        super(parent, sourceRowList);
        this.parent = parent;
    }

    @Override
    public CategoryColumn selectIf(StringPredicate predicate) {
        return parent.selectIf(predicate);
    }

    @Override
    public IntColumn toIntColumn() {
        return parent.toIntColumn();
    }
}
