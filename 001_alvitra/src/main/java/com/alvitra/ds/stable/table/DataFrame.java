package com.alvitra.ds.stable.table;

import java.util.ArrayList;
import java.util.List;

/**
 * A named matrix of double values with column names, such as a row set read for numeric
 * processing. Cells start at 0.
 */
public class DataFrame {

    private final String name;
    private final double[][] rows;
    private final int columnCount;
    private List<String> columnNames = new ArrayList<>();

    public DataFrame(String name, int rowCount, int columnCount) {
        this.name = name;
        this.rows = new double[rowCount][columnCount];
        this.columnCount = columnCount;
    }

    public String getName() {
        return name;
    }

    public int rowCount() {
        return rows.length;
    }

    public int columnCount() {
        return columnCount;
    }

    /**
     * Returns a copy with the given number of rows, keeping the values of the rows both have.
     */
    public DataFrame withRowsCount(int rowCount) {
        DataFrame result = new DataFrame(name, rowCount, columnCount);
        for (int row = 0; row < Math.min(rowCount, rows.length); row++) {
            System.arraycopy(rows[row], 0, result.rows[row], 0, columnCount);
        }
        result.columnNames = new ArrayList<>(columnNames);
        return result;
    }

    public double get(int row, int column) {
        return rows[row][column];
    }

    public void set(int row, int column, double value) {
        rows[row][column] = value;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }
}
