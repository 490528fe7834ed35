package com.alvitra.ds.stable.aggregate;

import com.alvitra.ds.stable.columns.DecimalColumn;
import com.alvitra.ds.stable.utils.Selection;

/**
 * An aggregate function that keeps decimal precision: its result is an unscaled long in the
 * scale of the column.
 */
public interface DecimalAggregateFunction {

    long summarize(DecimalColumn column, Selection selection);
}
