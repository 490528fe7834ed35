package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;

import java.util.HashSet;
import java.util.Set;

/**
 * A typed column of a snapshot table. Row numbers are always positions in the stored data, deleted
 * rows included; the rows a column currently shows are those of getSelection(), and every method
 * without a Selection argument works on them.
 */
public interface Column {

    String name();

    Column setName(String name);

    /**
     * Returns a copy of the shown rows under a new name; this column is left unchanged.
     */
    default Column withName(String name) {
        Column column = trimToSelection();
        column.setName(name);
        return column;
    }

    String id();

    ColumnType type();

    String comment();

    void setComment(String comment);

    ColumnMetadata columnMetadata();

    /**
     * Number of stored rows, deleted rows included.
     */
    int dataSize();

    /**
     * Number of shown rows.
     */
    default int size() {
        return size(getSelection());
    }

    default int size(Selection selection) {
        return selection.size();
    }

    int capacity();

    int columnWidth();

    /**
     * Bytes taken by one stored value.
     */
    int byteSize();

    void setSnapshotTable(SnapshotTable table);

    SnapshotTable getSnapshotTable();

    /**
     * Sets the position of this column in its table.
     */
    void setIndex(int index);

    int getIndex();

    void appendObject(Object value);

    /**
     * Compares row1 of this column with row2 of column2; missing values sort first.
     */
    int compare(int row1, Column column2, int row2);

    /**
     * Appends the value of the given row of another column, converted to this column's type.
     */
    void append(Column column, int row);

    void appendMissing();

    void setObject(int row, Object value);

    void setString(int row, String value);

    void setInt(int row, int value);

    void setShort(int row, short value);

    void setLong(int row, long value);

    void setFloat(int row, float value);

    void setDouble(int row, double value);

    void setBoolean(int row, boolean value);

    /**
     * Appends all rows of a column of the same type.
     */
    void append(Column column);

    /**
     * Sets every shown row to the value.
     */
    void assignWithValue(Object value);

    /**
     * Appends the value size times.
     */
    void fillWithValue(Object value, int size);

    void sortAscending();

    void sortDescending();

    void trimToSize();

    void removeLast();

    void clear();

    Column emptyCopy();

    Column emptyCopy(int rowSize);

    Column copy();

    /**
     * Returns a new column holding only the shown rows.
     */
    default Column trimToSelection() {
        return trimToSelection(getSelection());
    }

    Column trimToSelection(Selection selection);

    String getString(int row);

    Object getObject(int row);

    int getInt(int row);

    short getShort(int row);

    long getLong(int row);

    float getFloat(int row);

    double getDouble(int row);

    boolean getBoolean(int row);

    default boolean isEmpty() {
        return isEmpty(getSelection());
    }

    boolean isEmpty(Selection selection);

    byte[] asBytes(int rowNumber);

    boolean isMissing(int row);

    /**
     * Row comparator for the given direction; missing values come first in ascending order and
     * last in descending order.
     */
    default IntComparator rowComparator(Order order) {
        IntComparator comparator = rowComparator();
        if (order == Order.DESC) {
            return (row1, row2) -> comparator.compare(row2, row1);
        }
        return comparator;
    }

    IntComparator rowComparator();

    long sizeInMemoryData();

    long sizeInMemoryFull();

    /**
     * Bytes the column took in the last saved snapshot, or -1 when unknown or changed since.
     */
    long sizeOnDisk();

    Selection getSelection();

    IntIterator indexIterator();

    default Column first(int numRows) {
        return first(numRows, getSelection());
    }

    /**
     * Returns a new column with the first numRows rows of the selection.
     */
    default Column first(int numRows, Selection selection) {
        Column result = emptyCopy();
        IntIterator iterator = selection.iterator();
        for (int i = 0; i < numRows && iterator.hasNext(); i++) {
            result.append(this, iterator.nextInt());
        }
        return result;
    }

    default Column last(int numRows) {
        return last(numRows, getSelection());
    }

    /**
     * Returns a new column with the last numRows rows of the selection.
     */
    default Column last(int numRows, Selection selection) {
        Column result = emptyCopy();
        int skip = selection.size() - numRows;
        IntIterator iterator = selection.iterator();
        for (int i = 0; iterator.hasNext(); i++) {
            int row = iterator.nextInt();
            if (i >= skip) {
                result.append(this, row);
            }
        }
        return result;
    }

    default String first() {
        return first(getSelection());
    }

    /**
     * Returns the text of the first row of the selection, or null when it is empty.
     */
    default String first(Selection selection) {
        IntIterator iterator = selection.iterator();
        return iterator.hasNext() ? getString(iterator.nextInt()) : null;
    }

    default String last() {
        return last(getSelection());
    }

    /**
     * Returns the text of the last row of the selection, or null when it is empty.
     */
    default String last(Selection selection) {
        int[] rows = selection.toArray();
        return rows.length > 0 ? getString(rows[rows.length - 1]) : null;
    }

    @RPLMethod(description = "Filters rows with missing values.")
    @IsMethod
    default Selection isMissing() {
        return isMissing(getSelection());
    }

    Selection isMissing(Selection selection);

    @RPLMethod(description = "Filters rows with values.")
    @IsMethod
    default Selection isNotMissing() {
        return isNotMissing(getSelection());
    }

    Selection isNotMissing(Selection selection);

    default int countMissing() {
        return countMissing(getSelection());
    }

    int countMissing(Selection selection);

    default int countUnique() {
        return countUnique(getSelection());
    }

    /**
     * Number of distinct values in the selection; all missing rows count as one value.
     */
    default int countUnique(Selection selection) {
        Set<Object> values = new HashSet<>();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            values.add(getObject(iterator.nextInt()));
        }
        return values.size();
    }

    /**
     * Returns a new column with the given rows.
     */
    default Column subset(Selection rows) {
        return select(rows);
    }

    default Column unique() {
        return unique(getSelection());
    }

    /**
     * Returns a new column with each distinct value of the selection once, in order of first
     * appearance.
     */
    default Column unique(Selection selection) {
        Column result = emptyCopy();
        result.setName(name() + " Unique values");
        Set<Object> values = new HashSet<>();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (values.add(getObject(row))) {
                result.append(this, row);
            }
        }
        return result;
    }

    default Column difference() {
        return difference(getSelection());
    }

    /**
     * Differences between consecutive rows; only numeric columns can subtract values.
     */
    default Column difference(Selection selection) {
        throw new UnsupportedOperationException(type() + " column does not support difference().");
    }

    /**
     * Returns a new column with the given rows, missing values included.
     */
    Column select(Selection selection);

    default Column selectNoMissing() {
        return selectNoMissing(getSelection());
    }

    Column selectNoMissing(Selection selection);

    default double[] toDoubleArray() {
        return toDoubleArray(getSelection());
    }

    default double[] toDoubleArray(Selection selection) {
        double[] result = new double[selection.size()];
        IntIterator iterator = selection.iterator();
        for (int i = 0; iterator.hasNext(); i++) {
            result[i] = getDouble(iterator.nextInt());
        }
        return result;
    }

    /**
     * Moves the stored rows by moveMap, which holds the new position plus one of every row, or 0
     * for a row that is dropped.
     */
    void defrag(int[] moveMap, boolean withTrim);

    String print();

    default String title() {
        return "Column: " + name() + '\n';
    }

    SnapshotTable summary();

    /**
     * Returns a view of this column that shows only the rows of the selection.
     */
    Column wrap(Selection selection);

    default ShortColumn asShortColumn() {
        return asShortColumn(getSelection());
    }

    default ShortColumn asShortColumn(Selection selection) {
        return appendRows(ShortColumn.create(name(), selection.size()), this, selection);
    }

    default IntColumn asIntColumn() {
        return asIntColumn(getSelection());
    }

    default IntColumn asIntColumn(Selection selection) {
        return appendRows(IntColumn.create(name(), selection.size()), this, selection);
    }

    default LongColumn asLongColumn() {
        return asLongColumn(getSelection());
    }

    default LongColumn asLongColumn(Selection selection) {
        return appendRows(LongColumn.create(name(), selection.size()), this, selection);
    }

    default FloatColumn asFloatColumn() {
        return asFloatColumn(getSelection());
    }

    default FloatColumn asFloatColumn(Selection selection) {
        return appendRows(FloatColumn.create(name(), selection.size()), this, selection);
    }

    default DoubleColumn asDoubleColumn() {
        return asDoubleColumn(getSelection());
    }

    default DoubleColumn asDoubleColumn(Selection selection) {
        return appendRows(DoubleColumn.create(name(), selection.size()), this, selection);
    }

    default StringColumn asStringColumn() {
        return asStringColumn(getSelection());
    }

    default StringColumn asStringColumn(Selection selection) {
        return appendRows(StringColumn.create(name(), selection.size()), this, selection);
    }

    default BooleanColumn asBooleanColumn() {
        return asBooleanColumn(getSelection());
    }

    default BooleanColumn asBooleanColumn(Selection selection) {
        return appendRows(BooleanColumn.create(name(), selection.size()), this, selection);
    }

    /**
     * Number of digits after the decimal point; only decimal columns have one.
     */
    default int getScale() {
        return 0;
    }

    /**
     * Total number of digits; only decimal columns have one.
     */
    default int getPrecision() {
        return 0;
    }

    /**
     * Appends the selected rows of source to target and returns target.
     */
    private static <T extends Column> T appendRows(T target, Column source, Selection selection) {
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            target.append(source, iterator.nextInt());
        }
        return target;
    }
}
