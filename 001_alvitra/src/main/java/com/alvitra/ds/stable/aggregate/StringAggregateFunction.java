/*
 * Base for aggregate functions over text columns. Subclasses supply summarize, and only columns
 * whose type equals ColumnType.STRING are compatible, so Summarizer's constructor rejects pairs on
 * any other type.
 */
package com.alvitra.ds.stable.aggregate;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnType;

public abstract  class StringAggregateFunction extends AggregateFunction {

    public StringAggregateFunction(String functionLabel) {
        super(functionLabel);
    }

    @Override
    public abstract double summarize(Column column);

    @Override
    public String syntax() {
        return "<String Column>";
    }

    @Override
    public boolean isCompatibleWith(ColumnType columnType) {
        return (columnType.equals(ColumnType.STRING));
    }
}
