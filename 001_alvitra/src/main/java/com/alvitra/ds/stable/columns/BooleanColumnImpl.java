/*
 * Stores a boolean column as a ByteArrayList of per-row codes and serves it through both the
 * BooleanColumn API and the generic Column API. Single-row writes go through append(byte) or
 * set(int, byte). Those methods call the inherited onDataAppended or onDataChanged hooks after
 * touching data. clear, removeLast and the sorts call their own hooks, so the parent class's
 * bookkeeping stays in step with the bytes. Reads and filters walk a Selection of row numbers and
 * compare raw bytes, while the typed setters and the convert methods turn other kinds of value
 * into the three codes. The logical operators build new columns and leave this one unchanged.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.BooleanPredicate;
import com.alvitra.ds.stable.lists.ByteArrayList;
import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.BitmapBackedSelection;
import com.alvitra.ds.stable.utils.Selection;
import com.alvitra.ds.stable.utils.TypeUtils;

import java.util.Arrays;

/**
 * Boolean column kept as one byte per row: 1 for true, 0 for false and MISSING_VALUE for a
 * missing row. The logical operations follow three-valued logic, so false and missing is false.
 */
public class BooleanColumnImpl extends AbstractColumn implements BooleanColumn {

    /**
     * Taken from the column type's declared missing value, so the type and every boolean column
     * agree on the marker byte.
     */
    public static final byte MISSING_VALUE = (Byte) ColumnType.BOOLEAN.getMissingValue();

    private static final byte TRUE = 1;
    private static final byte FALSE = 0;

    /**
     * Used as the starting size by the name-only constructor and by emptyCopy when no row count is
     * given.
     */
    private static final int DEFAULT_ARRAY_SIZE = 128;
    private static final int BYTE_SIZE = 1;

    private ByteArrayList data;

    /**
     * Orders rows by their raw byte codes, so a missing row is placed by the marker's byte value
     * relative to 0 and 1.
     */
    private final IntComparator comparator = (row1, row2) -> Byte.compare(getByte(row1), getByte(row2));

    public BooleanColumnImpl(ColumnMetadata metadata) {
        super(metadata);
        this.data = new ByteArrayList(metadata.getSize());
    }

    public BooleanColumnImpl(String name) {
        this(name, DEFAULT_ARRAY_SIZE);
    }

    public BooleanColumnImpl(String name, int initialSize) {
        super(name);
        this.data = new ByteArrayList(initialSize);
    }

    /**
     * Creates columnSize rows, true where the row is in hits and false elsewhere.
     */
    public BooleanColumnImpl(String name, Selection hits, int columnSize) {
        this(name, columnSize);
        // Hits {1, 3} with columnSize 4 give false, true, false, true; a hit at or beyond
        // columnSize is never checked.
        for (int row = 0; row < columnSize; row++) {
            data.add(hits.contains(row) ? TRUE : FALSE);
        }
    }

    public BooleanColumnImpl(String name, boolean[] array) {
        this(name, array.length);
        // Writes the array's values straight into data with no hook call, since a column under
        // construction has nothing to notify.
        for (boolean value : array) {
            data.add(value ? TRUE : FALSE);
        }
    }

    public static boolean isMissingValue(byte value) {
        return value == MISSING_VALUE;
    }

    @Override
    public int dataSize() {
        return data.size();
    }

    @Override
    public int capacity() {
        // Returns 0 instead of throwing when data has not been set.
        return data != null ? data.capacity() : 0;
    }

    @Override
    public ColumnType type() {
        return ColumnType.BOOLEAN;
    }

    @Override
    public int byteSize() {
        return BYTE_SIZE;
    }

    @Override
    public ByteArrayList data() {
        return data;
    }

    @Override
    public void append(boolean value) {
        append(value ? TRUE : FALSE);
    }

    @Override
    public void append(byte value) {
        data.add(value);
        // Passes the index of the new last row to the hook, which is why the add must come first.
        onDataAppended(data.size() - 1);
    }

    @Override
    public void set(int row, boolean value) {
        set(row, value ? TRUE : FALSE);
    }

    @Override
    public void set(int row, byte value) {
        data.set(row, value);
        // Writes before notifying, so the hook sees the new byte.
        onDataChanged(row);
    }

    @Override
    public void set(boolean value, Selection selection) {
        // Goes row by row through the single-row setter, so every changed row fires its own
        // onDataChanged.
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            set(iterator.nextInt(), value);
        }
    }

    @Override
    public void assignWithValue(boolean value) {
        set(value, getSelection());
    }

    @Override
    public void fillWithValue(boolean value, int rowCount) {
        fillWithValue(value ? TRUE : FALSE, rowCount);
    }

    @Override
    public void fillWithValue(byte value, int rowCount) {
        // Appends rowCount new rows rather than overwriting existing ones; zero or a negative
        // count adds nothing.
        for (int i = 0; i < rowCount; i++) {
            append(value);
        }
    }

    @Override
    public Boolean get(int row) {
        byte value = data.getByte(row);
        // Gives null for the marker, and otherwise true only when the byte is 1.
        return isMissingValue(value) ? null : value == TRUE;
    }

    @Override
    public byte getByte(int row) {
        return data.getByte(row);
    }

    @Override
    public int countTrue(Selection selection) {
        return count(TRUE, selection);
    }

    @Override
    public int countFalse(Selection selection) {
        return count(FALSE, selection);
    }

    private int count(byte value, Selection selection) {
        int count = 0;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            // Matches the exact byte, which lets countMissing reuse this method with the marker.
            if (data.getByte(iterator.nextInt()) == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * An empty selection gives 0.
     */
    @Override
    public double proportionTrue(Selection selection) {
        int size = selection.size();
        // The divisor is the whole selection, missing rows included. 2 true, 1 false and 1 missing
        // over 4 rows give 0.5 here and 0.25 from proportionFalse.
        return size == 0 ? 0.0 : (double) countTrue(selection) / size;
    }

    @Override
    public double proportionFalse(Selection selection) {
        int size = selection.size();
        return size == 0 ? 0.0 : (double) countFalse(selection) / size;
    }

    @Override
    public Selection isFalse(Selection selection) {
        return where(value -> value == FALSE, selection);
    }

    @Override
    public Selection isTrue(Selection selection) {
        return where(value -> value == TRUE, selection);
    }

    /**
     * Rows where both columns hold the same byte, so two missing rows are equal.
     */
    @Override
    public Selection isEqualTo(BooleanColumn column, Selection rowSelection) {
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = rowSelection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            // Both columns are read at the same row number, so the other column must have a row
            // for every selected number.
            if (data.getByte(row) == column.getByte(row)) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public Selection where(BooleanPredicate predicate, Selection condition) {
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = condition.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            // The predicate receives the raw byte, so it must test against the codes 1, 0 or the
            // marker, not a boolean.
            if (predicate.test(data.getByte(row))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * The result has one row per selected row, in selection order.
     */
    @Override
    public BooleanColumn and(BooleanColumn column2, Selection rows) {
        BooleanColumn result = BooleanColumn.create(name() + " and " + column2.name(), rows.size());
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            byte value1 = data.getByte(row);
            byte value2 = column2.getByte(row);
            // Three-valued and: a false on either side wins, even over missing, so false and
            // missing give false, while true and missing give missing.
            if (value1 == FALSE || value2 == FALSE) {
                result.append(FALSE);
            } else if (isMissingValue(value1) || isMissingValue(value2)) {
                result.append(MISSING_VALUE);
            } else {
                result.append(TRUE);
            }
        }
        return result;
    }

    @Override
    public BooleanColumn or(BooleanColumn column2, Selection rows) {
        BooleanColumn result = BooleanColumn.create(name() + " or " + column2.name(), rows.size());
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            byte value1 = data.getByte(row);
            byte value2 = column2.getByte(row);
            // Three-valued or: a true on either side wins, so true or missing is true, while false
            // or missing is missing.
            if (value1 == TRUE || value2 == TRUE) {
                result.append(TRUE);
            } else if (isMissingValue(value1) || isMissingValue(value2)) {
                result.append(MISSING_VALUE);
            } else {
                result.append(FALSE);
            }
        }
        return result;
    }

    @Override
    public BooleanColumn andNot(BooleanColumn column2, Selection rows) {
        BooleanColumn result = BooleanColumn.create(name() + " and not " + column2.name(), rows.size());
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            byte value1 = data.getByte(row);
            byte value2 = column2.getByte(row);
            // Computes value1 and not value2. A false left side or a true right side gives false
            // first; otherwise any missing side gives missing, so true and not missing is missing.
            if (value1 == FALSE || value2 == TRUE) {
                result.append(FALSE);
            } else if (isMissingValue(value1) || isMissingValue(value2)) {
                result.append(MISSING_VALUE);
            } else {
                result.append(TRUE);
            }
        }
        return result;
    }

    /**
     * True becomes 1, false 0 and a missing row stays missing.
     */
    @Override
    public IntColumn toIntColumn(Selection selection) {
        IntColumn result = IntColumn.create(name() + ": ints", selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            result.append(this, iterator.nextInt());
        }
        return result;
    }

    @Override
    public void removeLast() {
        // Removing from an empty column does nothing instead of failing.
        if (dataSize() == 0) {
            return;
        }
        data.removeByIndex(dataSize() - 1);
        // dataSize() is read after the removal, so the hook gets the index the removed row used to
        // hold.
        onDataRemoved(dataSize());
    }

    @Override
    protected void moveInternal(int from, int to) {
        // Copies one byte and fires no change hook.
        data.set(to, data.getByte(from));
    }

    @Override
    protected void setSize(int size) {
        // Only shrinks the column, dropping rows from the end; a size larger than the current one
        // leaves data unchanged.
        while (data.size() > size) {
            data.removeByIndex(data.size() - 1);
        }
    }

    @Override
    public void clear() {
        data.clear();
        // Fires the clear hook after emptying the bytes, so the parent's state matches a column
        // with no rows.
        onDataCleared();
    }

    @Override
    public void trimToSize() {
        data.trimToSize();
    }

    /**
     * Missing rows come first, then false, then true.
     */
    @Override
    public void sortAscending() {
        // Sorts the backing array in place, limited to the used length, because the array may hold
        // spare capacity past size. The hook covers every row, since any row may have moved.
        Arrays.sort(data.elements(), 0, data.size());
        onDataFullyUpdated();
    }

    @Override
    public void sortDescending() {
        byte[] elements = data.elements();
        int length = data.size();
        Arrays.sort(elements, 0, length);
        // Reverses the ascending order by swapping the two ends inward. With 5 rows it swaps 0
        // with 4 and 1 with 3 and leaves 2 in place.
        for (int i = 0; i < length / 2; i++) {
            byte tmp = elements[i];
            elements[i] = elements[length - i - 1];
            elements[length - i - 1] = tmp;
        }
        onDataFullyUpdated();
    }

    @Override
    public void append(Column column) {
        // A column of any other type is rejected with IllegalArgumentException before any row is
        // added.
        if (column.type() != type()) {
            throw new IllegalArgumentException("Cannot append " + column.type() + " column to " + type() + " column.");
        }
        // Only the source column's shown rows are copied, in selection order.
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            append(column, iterator.nextInt());
        }
    }

    @Override
    public void append(Column column, int row) {
        // Checks isMissing first, so a missing source row is stored as the marker rather than as
        // whatever getBoolean returns for it.
        if (column.isMissing(row)) {
            appendMissing();
        } else {
            append(column.getBoolean(row));
        }
    }

    @Override
    public void appendMissing() {
        append(MISSING_VALUE);
    }

    @Override
    public void appendObject(Object value) {
        // Goes through convert, so unsupported objects or unknown text throw before anything is
        // appended.
        append(convert(value));
    }

    @Override
    public void assignWithValue(Object value) {
        // Converts once before the loop, so a value that cannot be converted throws before any row
        // changes.
        byte converted = convert(value);
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            set(iterator.nextInt(), converted);
        }
    }

    @Override
    public void fillWithValue(Object value, int size) {
        fillWithValue(convert(value), size);
    }

    @Override
    public void setObject(int row, Object value) {
        set(row, convert(value));
    }

    @Override
    public void setString(int row, String value) {
        set(row, convert(value));
    }

    @Override
    public void setInt(int row, int value) {
        set(row, IntColumnImpl.isMissingValue(value) ? MISSING_VALUE : value != 0 ? TRUE : FALSE);
    }

    @Override
    public void setShort(int row, short value) {
        set(row, ShortColumnImpl.isMissingValue(value) ? MISSING_VALUE : value != 0 ? TRUE : FALSE);
    }

    @Override
    public void setLong(int row, long value) {
        set(row, LongColumnImpl.isMissingValue(value) ? MISSING_VALUE : value != 0 ? TRUE : FALSE);
    }

    @Override
    public void setFloat(int row, float value) {
        set(row, FloatColumnImpl.isMissingValue(value) ? MISSING_VALUE : value != 0 ? TRUE : FALSE);
    }

    @Override
    public void setDouble(int row, double value) {
        set(row, DoubleColumnImpl.isMissingValue(value) ? MISSING_VALUE : value != 0 ? TRUE : FALSE);
    }

    @Override
    public void setBoolean(int row, boolean value) {
        set(row, value);
    }

    /**
     * "true" or "false", or null for a missing row.
     */
    @Override
    public String getString(int row) {
        Boolean value = get(row);
        // A present value becomes the text of the Boolean.
        return value == null ? null : value.toString();
    }

    @Override
    public Object getObject(int row) {
        return get(row);
    }

    /**
     * The numeric getters give 1 for true, 0 for false and the target's missing value.
     */
    @Override
    public int getInt(int row) {
        return isMissing(row) ? IntColumnImpl.MISSING_VALUE : data.getByte(row);
    }

    @Override
    public short getShort(int row) {
        return isMissing(row) ? ShortColumnImpl.MISSING_VALUE : data.getByte(row);
    }

    @Override
    public long getLong(int row) {
        return isMissing(row) ? LongColumnImpl.MISSING_VALUE : data.getByte(row);
    }

    @Override
    public float getFloat(int row) {
        return isMissing(row) ? FloatColumnImpl.MISSING_VALUE : data.getByte(row);
    }

    @Override
    public double getDouble(int row) {
        return isMissing(row) ? DoubleColumnImpl.MISSING_VALUE : data.getByte(row);
    }

    /**
     * A missing row reads as false.
     */
    @Override
    public boolean getBoolean(int row) {
        return data.getByte(row) == TRUE;
    }

    @Override
    public boolean isMissing(int row) {
        return isMissingValue(data.getByte(row));
    }

    @Override
    public boolean isEmpty(Selection selection) {
        // True when the column holds no rows at all or the selection is empty, whether or not the
        // selected rows are missing.
        return data.isEmpty() || selection.isEmpty();
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        return new byte[]{data.getByte(rowNumber)};
    }

    @Override
    public BooleanColumn select(Selection selection) {
        // Copies raw bytes, so missing rows stay missing and the result has exactly one row per
        // selected row, in selection order.
        BooleanColumn result = emptyCopy(selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            result.append(data.getByte(iterator.nextInt()));
        }
        return result;
    }

    @Override
    public BooleanColumn selectNoMissing(Selection selection) {
        // Drops missing rows, so the result can be shorter than the selection, and its row numbers
        // no longer match this column's.
        BooleanColumn result = emptyCopy();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            byte value = data.getByte(iterator.nextInt());
            if (!isMissingValue(value)) {
                result.append(value);
            }
        }
        return result;
    }

    @Override
    public BooleanColumn emptyCopy() {
        return emptyCopy(DEFAULT_ARRAY_SIZE);
    }

    @Override
    public BooleanColumn emptyCopy(int rowSize) {
        // Copies the name and comment but no values.
        BooleanColumn column = BooleanColumn.create(name(), rowSize);
        column.setComment(comment());
        return column;
    }

    @Override
    public BooleanColumn copy() {
        // Copies every stored byte, including rows outside the current selection, into a copy
        // sized to the current row count.
        BooleanColumnImpl column = (BooleanColumnImpl) emptyCopy(data.size());
        column.data.addAll(data);
        return column;
    }

    @Override
    public BooleanColumn trimToSelection(Selection selection) {
        return select(selection);
    }

    @Override
    public int countMissing(Selection selection) {
        // Counts the marker byte directly among the selected rows.
        return count(MISSING_VALUE, selection);
    }

    @Override
    public Selection isMissing(Selection selection) {
        return where(BooleanColumnImpl::isMissingValue, selection);
    }

    @Override
    public Selection isNotMissing(Selection selection) {
        return where(value -> !isMissingValue(value), selection);
    }

    @Override
    public IntComparator rowComparator() {
        return comparator;
    }

    @Override
    public int compare(int row1, Column column2, int row2) {
        // Turns the other column's row into this class's byte codes so it can be compared with any
        // Column implementation. The result follows the same byte order as the row comparator.
        byte value2 = column2.isMissing(row2) ? MISSING_VALUE : column2.getBoolean(row2) ? TRUE : FALSE;
        return Byte.compare(data.getByte(row1), value2);
    }

    @Override
    public SnapshotTable summary() {
        // Builds a two-column table of measure names and their values as text, one row per
        // measure: count, missing, true and false.
        SnapshotTable table = SnapshotTable.create("Column: " + name());
        CategoryColumn measure = CategoryColumn.create("Measure");
        CategoryColumn value = CategoryColumn.create("Value");
        table.addColumn(measure);
        table.addColumn(value);

        measure.append("Count");
        value.append(String.valueOf(size()));
        measure.append("Missing");
        value.append(String.valueOf(countMissing()));
        measure.append("True");
        value.append(String.valueOf(countTrue()));
        measure.append("False");
        value.append(String.valueOf(countFalse()));
        return table;
    }

    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();
        builder.append(title());
        // Walks every stored row by index, not the selection, and getString returns null for a
        // missing row, so StringBuilder writes "null" there.
        for (int row = 0; row < dataSize(); row++) {
            builder.append(getString(row));
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Boolean column: " + name();
    }

    @Override
    public BooleanColumn wrap(Selection selection) {
        // Hands this instance and the selection to BooleanColumnWrapper instead of copying bytes
        // as select does.
        return new BooleanColumnWrapper(this, selection);
    }

    /**
     * Accepts true/false, yes/no and 1/0 in any case; null, empty text and the missing indicators
     * give MISSING_VALUE.
     */
    public byte convert(String value) {
        // Missing indicators are checked against the untrimmed text, while the true and false
        // words are matched after trim, so " Yes " gives true. "1" and "0" must match exactly once
        // trimmed, and any other text throws.
        if (TypeUtils.isNullOrEmpty(value) || TypeUtils.MISSING_INDICATORS.contains(value)) {
            return MISSING_VALUE;
        }
        String text = value.trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1")) {
            return TRUE;
        } else if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no") || text.equals("0")) {
            return FALSE;
        }
        throw new IllegalArgumentException("Cannot convert value " + value + " to Boolean.");
    }

    public byte convert(Object value) {
        // null takes the String branch and so gets the same missing result as null text. A Number
        // is true whenever its double value is not 0, so 0.5 gives true and 0 gives false.
        if (value == null || value instanceof String) {
            return convert((String) value);
        } else if (value instanceof Boolean) {
            return (Boolean) value ? TRUE : FALSE;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0 ? TRUE : FALSE;
        }
        throw new IllegalArgumentException("Cannot convert value " + value + " to Boolean.");
    }
}
