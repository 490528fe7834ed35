package com.alvitra.ds.stable.aggregate;

/**
 * An aggregate function applied to a named column, with the name of its result column and, once
 * a summary is built, that column's position in the result.
 */
public class AggregateFunctionPair {

    private final AggregateFunction function;
    private final String columnName;
    private final String alias;
    private int columnIndex = -1;

    public AggregateFunctionPair(AggregateFunction function, String columnName) {
        this(function, columnName, null);
    }

    private AggregateFunctionPair(AggregateFunction function, String columnName, String alias) {
        this.function = function;
        this.columnName = columnName;
        this.alias = alias;
    }

    public AggregateFunction getFunction() {
        return function;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Returns a pair whose result column has the given name.
     */
    public AggregateFunctionPair as(String name) {
        return new AggregateFunctionPair(function, columnName, name);
    }

    /**
     * The name of the result column: the alias, or the function and column name joined by '_'.
     */
    public String asName() {
        return alias != null ? alias : function.functionName() + "_" + columnName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    @Override
    public String toString() {
        return function.functionName() + "(" + columnName + ") as " + asName();
    }
}
