package com.alvitra.ds.stable.aggregate;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnType;
import com.alvitra.ds.stable.utils.Selection;

/**
 * A function that reduces the shown rows of a column to one double, such as a sum or a mean.
 */
public abstract class AggregateFunction {

    private final String functionName;

    public AggregateFunction(String functionLabel) {
        this.functionName = functionLabel;
    }

    public String functionName() {
        return functionName;
    }

    /**
     * Summarizes the shown rows of the column.
     */
    public abstract double summarize(Column column);

    /**
     * Summarizes the rows of the selection.
     */
    public double summarize(Column column, Selection selection) {
        return summarize(column.wrap(selection));
    }

    /**
     * Text describing the argument, shown by completion.
     */
    public abstract String syntax();

    public abstract boolean isCompatibleWith(ColumnType columnType);

    /**
     * Pairs this function with the column it is applied to.
     */
    public AggregateFunctionPair on(String columnName) {
        return new AggregateFunctionPair(this, columnName);
    }

    @Override
    public String toString() {
        return functionName;
    }
}
