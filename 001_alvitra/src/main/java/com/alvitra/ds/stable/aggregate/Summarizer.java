/*
 * Computes aggregate values over a snapshot table, optionally filtered and grouped. The
 * constructor checks each function against its column's type and indexes the pairs by source
 * column name. where() can narrow the table to a slice, and a by() call then builds the result
 * table. That table has one column per pair, in the given order, followed by an empty copy of each
 * group-by column. Each group slice adds one row to it.
 */
package com.alvitra.ds.stable.aggregate;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnType;
import com.alvitra.ds.stable.columns.DecimalColumn;
import com.alvitra.ds.stable.columns.DoubleColumn;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.table.Snapshot;
import com.alvitra.ds.stable.table.SnapshotSlice;
import com.alvitra.ds.stable.table.SnapshotSliceGroup;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Summarizer {

    private Snapshot table;

    /**
     * Pairs grouped by source column name in first-seen order, so each column is fetched once per
     * slice; the lists hold the same pair objects as functionPairs.
     */
    private Map<String, List<AggregateFunctionPair>> columnNameToFunctionsMap = new LinkedHashMap<>();

    /**
     * Copy of the caller's pairs in their given order; this order fixes the order of the aggregate
     * columns in the result.
     */
    private List<AggregateFunctionPair> functionPairs;

    public Summarizer(Snapshot table, AggregateFunctionPair... functionPairs) {
        this(table, Arrays.asList(functionPairs));
    }

    public Summarizer(Snapshot table, List<AggregateFunctionPair> functionPairs) {
        this.table = table;

        this.functionPairs = new ArrayList<>(functionPairs);

        for (AggregateFunctionPair functionPair : functionPairs) {

            // Validation runs up front, so an incompatible function fails at construction with
            // IllegalArgumentException rather than partway through a by() call.
            Column column = table.column(functionPair.getColumnName());
            if (!functionPair.getFunction().isCompatibleWith(column.type())) {
                throw new IllegalArgumentException("Function '" + functionPair.getFunction().functionName()
                        + "' is not compatible with column '" + column.name() + "' of type + '"
                        + column.type().name() + "'.");
            }

            // Several functions on the same column share one list, and they keep the order in
            // which they were given.
            List<AggregateFunctionPair> list = columnNameToFunctionsMap.get(functionPair.getColumnName());
            if (list == null) {
                list = new ArrayList<>();
                columnNameToFunctionsMap.put(functionPair.getColumnName(), list);
            }
            list.add(functionPair);
        }
    }

    @RPLMethod(
            syntax = "(<column name>.<is method name>(...) {and | or | and not} ....)",
            returnType = "Summarizer",
            samples = "myTable.where(age.isGreaterThan(30) and state.isEqualsTo('NY'))",
            description = "Returns selection from the table according to the specified selector."
    )
    public Summarizer where(Selection selection) {

        // Replaces the current table with a filtered slice, so repeated where calls stack filters;
        // it only affects by() calls made afterwards.
        table = new SnapshotSlice(table, selection);
        return this;
    }

    @RPLMethod(
            syntax = "",
            description = "Groups all rows."
    )
    public SnapshotTable by() {
        // Passes an empty split-column array; per its description, this groups all rows.
        SnapshotSliceGroup group = new SnapshotSliceGroup(table, new String[0]);
        return summarize(group);
    }

    @RPLMethod(
            syntax = "(<column name>, ....)",
            description = "Groups result by the specified columns. If columns not specified groups over all rows."
    )
    public SnapshotTable by(String... columnNames) {
        SnapshotSliceGroup group = new SnapshotSliceGroup(table, columnNames);
        return summarize(group);
    }

    public SnapshotTable by(List<String> columnNames) {
        return by(columnNames.toArray(new String[0]));
    }

    private SnapshotTable summarize(SnapshotSliceGroup group) {

        // The result name is derived from the source, e.g. a table named "sales" yields
        // "sales-summarize".
        SnapshotTable result = SnapshotTable.create(table.name() + "-summarize");

        for (AggregateFunctionPair functionPair : functionPairs) {

            Column originalColumn = table.column(functionPair.getColumnName());

            // A decimal result column, with the source precision and scale, is created only when
            // the column is DECIMAL and the function implements DecimalAggregateFunction; any
            // other combination gets a double column.
            if (originalColumn.type() == ColumnType.DECIMAL
                    && functionPair.getFunction() instanceof DecimalAggregateFunction) {
                result.addColumn(DecimalColumn.create(functionPair.asName(), originalColumn.getPrecision(), originalColumn.getScale()));
            } else {
                result.addColumn(DoubleColumn.create(functionPair.asName()));
            }
            // Aggregate columns are added first, so the pair at position i gets index i; the pair
            // objects themselves are updated here.
            functionPair.setColumnIndex(result.columnCount() - 1);
        }

        // Group-by columns follow the aggregate columns in the result
        for (Column column : group.getSplitColumns()) {

            result.addColumn(column.emptyCopy());
        }

        List<Column> splitColumns = group.getSplitColumns();

        // Each slice appends exactly one value to every result column, forming one result row per
        // group.
        for (SnapshotSliceGroup.SnapshotSlicePair slice : group.getSlices()) {

            // Iterating by column name fetches each slice column once, while writes go to each
            // pair's stored index, so the output order still follows functionPairs.
            for (Map.Entry<String, List<AggregateFunctionPair>> entry : columnNameToFunctionsMap.entrySet()) {

                Column column = slice.getSlice().column(entry.getKey());

                for (AggregateFunctionPair pair: entry.getValue()) {

                    Column resultColumn = result.column(pair.getColumnIndex());
                    // Checking the result column type as well ensures the long path runs only
                    // where a DecimalColumn was created above; the value is appended with the
                    // source column's scale.
                    if (column.type() == ColumnType.DECIMAL
                            && resultColumn.type() == ColumnType.DECIMAL
                            && pair.getFunction() instanceof DecimalAggregateFunction) {

                        long value = ((DecimalAggregateFunction) pair.getFunction()).summarize((DecimalColumn)column, slice.getSlice().getSelection());
                        ((DecimalColumn)resultColumn).append(value, column.getScale());
                    } else {

                        // In every other case the result column was created as a DoubleColumn
                        // during setup.
                        double value = pair.getFunction().summarize(column, slice.getSlice().getSelection());
                        ((DoubleColumn)resultColumn).append(value);
                    }

                }
            }

            // The split columns occupy the last columns of the result; e.g. with 3 pairs and 2
            // split columns, i=0 writes to column 3 and i=1 to column 4.
            for (int i = 0; i < splitColumns.size(); ++i) {

                Column column = splitColumns.get(i);

                // The group key is read from the source split column at the row that
                // slice.getRow() reports for this group.
                result.column(result.columnCount() - splitColumns.size() + i).appendObject(column.getObject(slice.getRow()));
            }
        }

        return result;
    }
}
