/*
 * Base for aggregate functions over numeric columns. Subclasses supply summarize, while this class
 * fixes the syntax hint and accepts any column type whose isNumeric() returns true.
 */
package com.alvitra.ds.stable.aggregate;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnType;

public abstract class NumericAggregateFunction extends AggregateFunction {

    public NumericAggregateFunction(String functionLabel) {
        super(functionLabel);
    }

    @Override
    public abstract double summarize(Column column);

    @Override
    public String syntax() {
        return "<Numeric Column>";
    }

    @Override
    public boolean isCompatibleWith(ColumnType columnType) {
        return columnType.isNumeric();
    }
}
