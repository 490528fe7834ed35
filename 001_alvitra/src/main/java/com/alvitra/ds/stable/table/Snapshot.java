/*
 * Defines a table whose default methods build every query from a few abstract accessors: columns,
 * column lookup, rowCount, getSelection and emptyCopy. Rows are reached only through the row
 * numbers in getSelection(): iterator wraps them in RowIterator, and orderBy sorts them and copies
 * values row by row. where hands this snapshot to a SnapshotSlice, select and orderBy fill new
 * SnapshotTables, and summarize and the join methods return a Summarizer or SnapshotJoiner built
 * from this snapshot, the joiner running the join only when on is called. RPLMethod annotations
 * attach syntax, sample and description text to the methods they mark.
 */
package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.aggregate.AggregateFunctionPair;
import com.alvitra.ds.stable.aggregate.Summarizer;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.ArraySort;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table of named columns: a snapshot table itself, or a view of some of its rows. Row numbers
 * are those of the underlying table; getSelection() gives the rows the snapshot shows. The
 * relational methods return new tables or views and leave this snapshot unchanged.
 */
public interface Snapshot extends Iterable<SnapshotRow> {

    String name();

    @RPLMethod(description = "Returns the number of columns.")
    int columnCount();

    Column column(int index);

    /**
     * Returns the column of that name; an unknown name throws DataspaceException.
     */
    Column column(String name);

    List<Column> columns();

    @RPLMethod(description = "Returns the column names.")
    default List<String> columnNames() {
        // Builds a new list on each call, in the order of columns().
        List<String> names = new ArrayList<>();
        for (Column column : columns()) {
            names.add(column.name());
        }
        return names;
    }

    @RPLMethod(description = "Returns the number of rows.")
    int rowCount();

    default boolean isEmpty() {
        return rowCount() == 0;
    }

    Selection getSelection();

    /**
     * Returns a new table with empty copies of the columns.
     */
    SnapshotTable emptyCopy();

    /**
     * Iterates the shown rows.
     */
    @Override
    default RowIterator iterator() {
        // Each call starts a fresh pass over the current selection.
        return new RowIterator(this);
    }

    @RPLMethod(
            syntax = "(<column name>.<is method name>(...) {and | or | and not} ....)",
            returnType = "SnapshotSlice",
            samples = "myTable.where(age.isGreaterThan(30) and state.isEqualTo('NY'))",
            description = "Returns the rows matching the condition."
    )
    default SnapshotSlice where(Selection selection) {
        // Passes this snapshot and the selection straight to SnapshotSlice; nothing here copies
        // values.
        return new SnapshotSlice(this, selection);
    }

    /**
     * Copies the shown rows of the columns into a new table.
     */
    @RPLMethod(
            syntax = "(<column name>[.<operation>(...)...] [as <alias>], ...)",
            returnType = "SnapshotTable",
            samples = "myTable.select(name, age as years)",
            description = "Returns a table of the given columns."
    )
    default SnapshotTable select(Column... columns) {
        SnapshotTable result = SnapshotTable.create(name());
        for (Column column : columns) {
            result.addColumn(column.trimToSelection());
        }
        return result;
    }

    /**
     * Copies the shown rows into a new table sorted by the columns; a missing order is ascending.
     */
    @RPLMethod(
            syntax = "(<column name> [asc | desc], ...)",
            returnType = "SnapshotTable",
            samples = "myTable.orderBy(state, age desc)",
            description = "Returns a table sorted by the given columns."
    )
    default SnapshotTable orderBy(String[] columnNames, Order[] orders) {
        List<IntComparator> comparators = new ArrayList<>();
        for (int i = 0; i < columnNames.length; i++) {
            // A null orders array, or one shorter than columnNames, defaults the remaining columns
            // to ascending: names {state, age} with orders {DESC} sort state descending, then age
            // ascending.
            Order order = orders != null && i < orders.length ? orders[i] : Order.ASC;
            // All comparators are built before sorting, so an unknown column name fails before any
            // row is touched.
            comparators.add(column(columnNames[i]).rowComparator(order));
        }
        // The array holds row numbers of the underlying table, not positions in the selection, and
        // the sort reorders these numbers rather than the data.
        int[] rows = getSelection().toArray();
        // Comparators apply in column order and the first nonzero result decides, so rows equal on
        // state are ordered by age, and rows equal on every column compare as 0.
        ArraySort.quickSort(rows, (row1, row2) -> {
            for (IntComparator comparator : comparators) {
                int result = comparator.compare(row1, row2);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        });
        // The copy loop pairs column(i) with result.column(i), so it relies on emptyCopy keeping
        // the columns at the same indices.
        SnapshotTable result = emptyCopy();
        for (int i = 0; i < columnCount(); i++) {
            Column source = column(i);
            Column target = result.column(i);
            // Values are filled one column at a time, each taking the source values in the sorted
            // row order.
            for (int row : rows) {
                target.append(source, row);
            }
        }
        return result;
    }

    @RPLMethod(
            syntax = "(<column name> [asc | desc], ...)",
            returnType = "SnapshotTable",
            description = "Returns a table sorted by the given columns, like orderBy."
    )
    default SnapshotTable sortOn(String[] columnNames, Order[] orders) {
        // Gives the same result as orderBy, which does all the work.
        return orderBy(columnNames, orders);
    }

    @RPLMethod(
            syntax = "(<function>(<column name>) [as <alias>], ...).by(<column name>, ...)",
            returnType = "Summarizer",
            samples = "myTable.summarize(mean(age), count(name)).by(state)",
            description = "Aggregates columns, optionally grouped by the columns given to by."
    )
    default Summarizer summarize(AggregateFunctionPair... functionPairs) {
        return new Summarizer(this, functionPairs);
    }

    @RPLMethod(
            syntax = "(<table>, ...).on(<column name>, ...)",
            returnType = "SnapshotJoiner",
            samples = "orders.join(customers).on(customerId)",
            description = "Inner join with the given tables on the columns given to on."
    )
    default SnapshotJoiner join(Snapshot... tables) {
        // Arrays.asList gives a fixed-size list backed by the tables array; the joiner only stores
        // it, and the join runs when on is called.
        return new SnapshotJoiner(this, Arrays.asList(tables), SnapshotJoiner.JoinType.INNER);
    }

    @RPLMethod(
            syntax = "(<table>, ...).on(<column name>, ...)",
            returnType = "SnapshotJoiner",
            description = "Left outer join with the given tables on the columns given to on."
    )
    default SnapshotJoiner joinLeft(Snapshot... tables) {
        return new SnapshotJoiner(this, Arrays.asList(tables), SnapshotJoiner.JoinType.LEFT);
    }

    @RPLMethod(
            syntax = "(<table>, ...).on(<column name>, ...)",
            returnType = "SnapshotJoiner",
            description = "Right outer join with the given tables on the columns given to on."
    )
    default SnapshotJoiner joinRight(Snapshot... tables) {
        return new SnapshotJoiner(this, Arrays.asList(tables), SnapshotJoiner.JoinType.RIGHT);
    }

    @RPLMethod(
            syntax = "(<table>, ...).on(<column name>, ...)",
            returnType = "SnapshotJoiner",
            description = "Full outer join with the given tables on the columns given to on."
    )
    default SnapshotJoiner joinFull(Snapshot... tables) {
        return new SnapshotJoiner(this, Arrays.asList(tables), SnapshotJoiner.JoinType.FULL);
    }
}
