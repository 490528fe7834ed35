package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.lists.IntIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins a snapshot with other snapshots on equal values of key columns, which every table has
 * under the same names. Several tables are joined one after the other, from left to right. The
 * result holds all columns of the left table and the other columns of each right table; key values
 * are compared as text, and rows with a missing key value match nothing.
 */
public class SnapshotJoiner {

    public enum JoinType {
        INNER,
        LEFT,
        RIGHT,
        FULL
    }

    private final Snapshot table;
    private final List<Snapshot> tables;
    private final JoinType joinType;

    public SnapshotJoiner(Snapshot table, List<Snapshot> tables, JoinType joinType) {
        this.table = table;
        this.tables = tables;
        this.joinType = joinType;
    }

    public SnapshotTable on(String... columnNames) {
        List<String> keys = Arrays.asList(columnNames);
        SnapshotTable result = null;
        Snapshot left = table;
        for (Snapshot right : tables) {
            result = join(left, right, keys);
            left = result;
        }
        // Joining with no tables still returns a new table.
        return result != null ? result : table.select(table.columns().toArray(new Column[0]));
    }

    /**
     * Returns the empty result table of joining table with tables on the key columns. A column of a
     * right table whose name is already taken is renamed to "table name.column name", unless
     * allowDuplicateColumnNames is set.
     */
    public static SnapshotTable createResultTable(Snapshot table, List<Snapshot> tables, boolean allowDuplicateColumnNames,
                                                  List<String> columnNames) {
        for (String columnName : columnNames) {
            table.column(columnName);
        }
        SnapshotTable result = table.emptyCopy();
        for (Snapshot right : tables) {
            for (String columnName : columnNames) {
                right.column(columnName);
            }
            for (Column column : right.columns()) {
                if (columnNames.contains(column.name())) {
                    continue;
                }
                Column copy = column.emptyCopy();
                if (!allowDuplicateColumnNames && hasColumn(result, column.name())) {
                    copy.setName(right.name() + "." + column.name());
                }
                result.addColumn(copy);
            }
        }
        return result;
    }

    private static boolean hasColumn(Snapshot table, String columnName) {
        for (Column column : table.columns()) {
            if (column.name().equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    private SnapshotTable join(Snapshot left, Snapshot right, List<String> keys) {
        SnapshotTable result = createResultTable(left, List.of(right), false, keys);

        List<Column> rightOnly = new ArrayList<>();
        for (Column column : right.columns()) {
            if (!keys.contains(column.name())) {
                rightOnly.add(column);
            }
        }

        Map<List<String>, List<Integer>> rightRows = new HashMap<>();
        IntIterator iterator = right.getSelection().iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            List<String> key = key(right, keys, row);
            if (key != null) {
                rightRows.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }

        BitSet matched = new BitSet();
        iterator = left.getSelection().iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            List<String> key = key(left, keys, row);
            List<Integer> matches = key != null ? rightRows.get(key) : null;
            if (matches != null) {
                for (int rightRow : matches) {
                    appendRow(result, left, row, right, rightRow, rightOnly, keys);
                    matched.set(rightRow);
                }
            } else if (joinType == JoinType.LEFT || joinType == JoinType.FULL) {
                appendRow(result, left, row, right, -1, rightOnly, keys);
            }
        }

        if (joinType == JoinType.RIGHT || joinType == JoinType.FULL) {
            iterator = right.getSelection().iterator();
            while (iterator.hasNext()) {
                int row = iterator.nextInt();
                if (!matched.get(row)) {
                    appendRow(result, left, -1, right, row, rightOnly, keys);
                }
            }
        }
        return result;
    }

    /**
     * The key values of the row as text, or null when one of them is missing.
     */
    private static List<String> key(Snapshot table, List<String> keys, int row) {
        List<String> key = new ArrayList<>(keys.size());
        for (String columnName : keys) {
            Column column = table.column(columnName);
            if (column.isMissing(row)) {
                return null;
            }
            key.add(column.getString(row));
        }
        return key;
    }

    /**
     * Appends one joined row; leftRow or rightRow is -1 for the side without a match. A row found
     * only on the right takes its key values from the right table.
     */
    private static void appendRow(SnapshotTable result, Snapshot left, int leftRow, Snapshot right, int rightRow,
                                  List<Column> rightOnly, List<String> keys) {
        int index = 0;
        for (Column column : left.columns()) {
            Column target = result.column(index++);
            if (leftRow >= 0) {
                target.append(column, leftRow);
            } else if (keys.contains(column.name())) {
                target.append(right.column(column.name()), rightRow);
            } else {
                target.appendMissing();
            }
        }
        for (Column column : rightOnly) {
            Column target = result.column(index++);
            if (rightRow >= 0) {
                target.append(column, rightRow);
            } else {
                target.appendMissing();
            }
        }
    }
}
