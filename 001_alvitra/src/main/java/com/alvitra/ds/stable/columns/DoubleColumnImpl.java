/*
 * Stores one primitive double per row in a growable DoubleArrayList and keeps AbstractColumn
 * informed of every public change through its onDataAppended, onDataChanged, onDataRemoved,
 * onDataCleared and onDataFullyUpdated hooks. Object and String inputs pass through convert before
 * storage. The typed getters and setters translate between this column's NaN marker and the other
 * numeric types' missing values. Filters walk a given Selection and collect matching row numbers
 * into a new BitmapBackedSelection. Copies and selections build fresh DoubleColumnImpl instances
 * that carry over the name and comment.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.DoubleBiPredicate;
import com.alvitra.ds.stable.filtering.DoublePredicate;
import com.alvitra.ds.stable.lists.DoubleArrayList;
import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.BitmapBackedSelection;
import com.alvitra.ds.stable.utils.Selection;
import com.alvitra.ds.stable.utils.TypeUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Double column kept as primitive double values. A missing row holds MISSING_VALUE (NaN), so a real
 * value equal to it reads back as missing.
 */
public class DoubleColumnImpl extends AbstractColumn implements DoubleColumn {

    /**
     * Unboxed from the column type's registered missing value, so that value must be a Double.
     */
    public static final double MISSING_VALUE = (Double) ColumnType.DOUBLE.getMissingValue();

    private static final int DEFAULT_ARRAY_SIZE = 128;
    /**
     * Eight bytes per row; asBytes allocates exactly this many.
     */
    private static final int BYTE_SIZE = Double.BYTES;

    private DoubleArrayList data;

    /**
     * Built once per column and reads values through get, so row comparisons put missing rows
     * ahead of every number, the opposite of where sortAscending leaves them.
     */
    private final IntComparator comparator = (row1, row2) -> compareValues(get(row1), get(row2));

    public DoubleColumnImpl(String name) {
        this(name, new DoubleArrayList(DEFAULT_ARRAY_SIZE));
    }

    public DoubleColumnImpl(String name, int initialSize) {
        this(name, new DoubleArrayList(initialSize));
    }

    public DoubleColumnImpl(ColumnMetadata metadata) {
        // The metadata's size is used only as the list's starting capacity, as with create(name,
        // initialSize).
        super(metadata);
        this.data = new DoubleArrayList(metadata.getSize());
    }

    private DoubleColumnImpl(String name, DoubleArrayList data) {
        super(name);
        // Keeps the given list as storage without copying it; copy() hands it a freshly filled
        // list.
        this.data = data;
    }

    public static boolean isMissingValue(double value) {
        // Tests for any NaN, not just the exact bits of MISSING_VALUE, so a NaN produced by
        // arithmetic also counts as missing.
        return Double.isNaN(value);
    }

    @Override
    public int dataSize() {
        return data.size();
    }

    @Override
    public int capacity() {
        return data != null ? data.capacity() : 0;
    }

    @Override
    public ColumnType type() {
        return ColumnType.DOUBLE;
    }

    @Override
    public int byteSize() {
        return BYTE_SIZE;
    }

    @Override
    public DoubleArrayList data() {
        return data;
    }

    @Override
    public void append(double value) {
        data.add(value);
        // After the add, the new row's index is size minus one, e.g. the fourth appended value is
        // reported as row 3.
        onDataAppended(data.size() - 1);
    }

    @Override
    public void set(int row, double value) {
        data.set(row, value);
        // Notifies only the single changed row, so bulk loops such as assignWithValue fire one
        // notification per row.
        onDataChanged(row);
    }

    @Override
    public void assignWithValue(double value) {
        // Walks the column's own selection, so only selected rows are overwritten; an empty
        // selection changes nothing.
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            set(iterator.nextInt(), value);
        }
    }

    @Override
    public void fillWithValue(double value, int size) {
        // A size of zero or less appends nothing.
        for (int i = 0; i < size; i++) {
            append(value);
        }
    }

    @Override
    public double get(int row) {
        return data.getDouble(row);
    }

    @Override
    public void removeLast() {
        // Removing from an empty column is a silent no-op rather than an error.
        if (dataSize() == 0) {
            return;
        }
        data.removeByIndex(dataSize() - 1);
        // After the removal dataSize() equals the index the removed row had, e.g. 5 rows shrink to
        // 4 and row 4 is reported.
        onDataRemoved(dataSize());
    }

    @Override
    protected void moveInternal(int from, int to) {
        // Copies a raw value without any notification, leaving that to the AbstractColumn code
        // that calls it.
        data.set(to, data.getDouble(from));
    }

    @Override
    protected void setSize(int size) {
        // Only trims trailing rows and never grows the column; like moveInternal it sends no
        // notification.
        while (data.size() > size) {
            data.removeByIndex(data.size() - 1);
        }
    }

    @Override
    public void clear() {
        data.clear();
        onDataCleared();
    }

    @Override
    public void trimToSize() {
        data.trimToSize();
    }

    /**
     * Sorts the stored values; NaN, the missing value, sorts after every number, so missing rows come last.
     */
    @Override
    public void sortAscending() {
        // Sorts only the first data.size() slots of the array from elements(), so slots past the
        // last row are left alone.
        Arrays.sort(data.elements(), 0, data.size());
        onDataFullyUpdated();
    }

    @Override
    public void sortDescending() {
        double[] elements = data.elements();
        int length = data.size();
        Arrays.sort(elements, 0, length);
        // Reverses the ascending order in place with length/2 swaps, e.g. 5 rows swap positions
        // 0↔4 and 1↔3 while 2 stays; missing rows therefore end up first.
        for (int i = 0; i < length / 2; i++) {
            double tmp = elements[i];
            elements[i] = elements[length - i - 1];
            elements[length - i - 1] = tmp;
        }
        onDataFullyUpdated();
    }

    @Override
    public void append(Column column) {
        // Only a column of the same type is accepted, so a float or int column cannot be appended
        // here.
        if (column.type() != type()) {
            throw new IllegalArgumentException("Cannot append " + column.type() + " column to " + type() + " column.");
        }
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            // Reads through the source column's selection, and getDouble returns MISSING_VALUE for
            // missing rows, so gaps are carried over.
            append(column.getDouble(iterator.nextInt()));
        }
    }

    @Override
    public void append(Column column, int row) {
        // Asks the source column whether the row is missing, so its own missing marker is honoured
        // before reading the value.
        if (column.isMissing(row)) {
            appendMissing();
        } else {
            append(column.getDouble(row));
        }
    }

    @Override
    public void appendMissing() {
        append(MISSING_VALUE);
    }

    @Override
    public void appendObject(Object value) {
        append(convert(value));
    }

    @Override
    public void assignWithValue(Object value) {
        assignWithValue(convert(value));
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

    /**
     * The typed setters store the other type's missing value as this column's missing value.
     */
    @Override
    public void setShort(int row, short value) {
        set(row, ShortColumnImpl.isMissingValue(value) ? MISSING_VALUE : value);
    }

    @Override
    public void setInt(int row, int value) {
        set(row, IntColumnImpl.isMissingValue(value) ? MISSING_VALUE : value);
    }

    @Override
    public void setLong(int row, long value) {
        set(row, LongColumnImpl.isMissingValue(value) ? MISSING_VALUE : value);
    }

    @Override
    public void setFloat(int row, float value) {
        set(row, FloatColumnImpl.isMissingValue(value) ? MISSING_VALUE : value);
    }

    @Override
    public void setDouble(int row, double value) {
        set(row, DoubleColumnImpl.isMissingValue(value) ? MISSING_VALUE : value);
    }

    /**
     * Stores true as 1.0 and false as 0.0, matching what getBoolean reads back.
     */
    @Override
    public void setBoolean(int row, boolean value) {
        set(row, value ? 1d : 0d);
    }

    /**
     * A missing row reads as null.
     */
    @Override
    public String getString(int row) {
        return isMissing(row) ? null : String.valueOf(get(row));
    }

    @Override
    public Object getObject(int row) {
        return isMissing(row) ? null : get(row);
    }

    /**
     * The typed getters give the other type's missing value for a missing row.
     */
    @Override
    public short getShort(int row) {
        // Truncates to long first, e.g. 3.9 becomes 3, before narrowing to short via
        // ShortColumnImpl.toShortExact.
        return isMissing(row) ? ShortColumnImpl.MISSING_VALUE : ShortColumnImpl.toShortExact((long) get(row));
    }

    @Override
    public int getInt(int row) {
        // Java's narrowing cast truncates toward zero and clamps out-of-range values, e.g. -2.7
        // gives -2 and 1e10 gives 2147483647.
        return isMissing(row) ? IntColumnImpl.MISSING_VALUE : (int) get(row);
    }

    @Override
    public long getLong(int row) {
        return isMissing(row) ? LongColumnImpl.MISSING_VALUE : (long) get(row);
    }

    @Override
    public float getFloat(int row) {
        return isMissing(row) ? FloatColumnImpl.MISSING_VALUE : (float) get(row);
    }

    @Override
    public double getDouble(int row) {
        return isMissing(row) ? DoubleColumnImpl.MISSING_VALUE : get(row);
    }

    /**
     * Non-zero values read as true, missing ones as false.
     */
    @Override
    public boolean getBoolean(int row) {
        return !isMissing(row) && get(row) != 0;
    }

    @Override
    public boolean isMissing(int row) {
        return isMissingValue(get(row));
    }

    @Override
    public boolean isEmpty(Selection selection) {
        // True when the column holds no rows at all or the given selection is empty; values are
        // not inspected.
        return data.isEmpty() || selection.isEmpty();
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        // ByteBuffer writes the eight bytes big-endian; a missing row yields the bytes of its NaN.
        return ByteBuffer.allocate(BYTE_SIZE).putDouble(get(rowNumber)).array();
    }

    @Override
    public DoubleColumn select(Selection selection) {
        // Presized to the selection and copies values as stored, so missing rows stay missing and
        // come out in selection order, renumbered from 0.
        DoubleColumn result = emptyCopy(selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            result.append(get(iterator.nextInt()));
        }
        return result;
    }

    @Override
    public DoubleColumn selectNoMissing(Selection selection) {
        // Size is unknown until missing rows are skipped, so the default capacity is used instead
        // of selection.size().
        DoubleColumn result = emptyCopy();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            double value = get(iterator.nextInt());
            if (!isMissingValue(value)) {
                result.append(value);
            }
        }
        return result;
    }

    @Override
    public DoubleColumn emptyCopy() {
        return emptyCopy(DEFAULT_ARRAY_SIZE);
    }

    @Override
    public DoubleColumn emptyCopy(int rowSize) {
        // Carries over the name and comment but no rows; rowSize is only a capacity hint.
        DoubleColumn column = DoubleColumn.create(name(), rowSize);
        column.setComment(comment());
        return column;
    }

    @Override
    public DoubleColumn copy() {
        // Copies the full storage regardless of any selection, so the copy has every row of this
        // column.
        DoubleArrayList values = new DoubleArrayList(data.size());
        values.addAll(data);
        DoubleColumnImpl column = new DoubleColumnImpl(name(), values);
        column.setComment(comment());
        return column;
    }

    @Override
    public DoubleColumn trimToSelection(Selection selection) {
        return select(selection);
    }

    /**
     * Each row minus the row before it in the selection; the first row, and any row next to a
     * missing one, is missing.
     */
    @Override
    public DoubleColumn difference(Selection selection) {
        DoubleColumn result = DoubleColumn.create(name() + " - difference", selection.size());
        // Starting from MISSING_VALUE makes the first output row missing. Trace: values 5, 8, NaN,
        // 10 give NaN, 3, NaN, NaN.
        double previous = MISSING_VALUE;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            double value = get(iterator.nextInt());
            result.append(isMissingValue(value) || isMissingValue(previous) ? MISSING_VALUE : value - previous);
            previous = value;
        }
        return result;
    }

    @Override
    public int countMissing(Selection selection) {
        int count = 0;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            if (isMissing(iterator.nextInt())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Selection isMissing(Selection selection) {
        // Delegates to the predicate filter, so the result is a new selection of row numbers, not
        // a count.
        return select(isMissing, selection);
    }

    @Override
    public Selection isNotMissing(Selection selection) {
        return select(isNotMissing, selection);
    }

    @Override
    public Selection select(DoublePredicate predicate, Selection selection) {
        // Tests raw stored values straight from storage, so each predicate must treat NaN itself;
        // rows are added in selection order.
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (predicate.test(data.getDouble(row))) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public Selection select(DoubleBiPredicate predicate, double value, Selection selection) {
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (predicate.test(data.getDouble(row), value)) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public IntComparator rowComparator() {
        return comparator;
    }

    @Override
    public int compare(int row1, Column column2, int row2) {
        // Reads both sides through getDouble, so a missing row in another column type compares as
        // this column's missing value.
        return compareValues(getDouble(row1), column2.getDouble(row2));
    }

    /**
     * Two missing values compare as equal; otherwise a missing value sorts first.
     */
    public static int compareValues(double value1, double value2) {
        if (isMissingValue(value1)) {
            return isMissingValue(value2) ? 0 : -1;
        } else if (isMissingValue(value2)) {
            return 1;
        }
        // Both values are real numbers here, and Double.compare orders -0.0 before 0.0.
        return Double.compare(value1, value2);
    }

    @Override
    public SnapshotTable summary() {
        return NumericSummary.summarize(this);
    }

    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();
        builder.append(title());
        // Prints every stored row regardless of selection, one per line, with missing rows printed
        // as null.
        for (int row = 0; row < dataSize(); row++) {
            builder.append(getString(row));
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Double column: " + name();
    }

    @Override
    public DoubleColumn wrap(Selection selection) {
        // The wrapper shares this column's storage, so writes made through it change this column.
        return new DoubleColumnWrapper(this, selection);
    }

    /**
     * Null, empty text and the missing indicators give MISSING_VALUE.
     */
    public double convert(String value) {
        if (TypeUtils.isNullOrEmpty(value) || TypeUtils.MISSING_INDICATORS.contains(value)) {
            return MISSING_VALUE;
        }
        // Unparseable text makes Double.parseDouble throw NumberFormatException.
        return Double.parseDouble(value.trim());
    }

    public double convert(Object value) {
        // A null value takes the String branch, where the cast succeeds and the result is
        // MISSING_VALUE.
        if (value == null || value instanceof String) {
            return convert((String) value);
        } else if (value instanceof Number) {
            // Goes through doubleValue, so long values beyond 2^53 may lose precision.
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1d : 0d;
        }
        throw new IllegalArgumentException("Cannot convert value " + value + " to Double.");
    }

    /**
     * Shared filters over stored values. Only isMissing matches a missing row.
     */
    public static DoublePredicate isMissing = value -> Double.isNaN(value);
    public static DoublePredicate isNotMissing = value -> !Double.isNaN(value);
    /**
     * With a NaN argument, == never holds, so no row matches.
     */
    public static DoubleBiPredicate isEqualTo = (value, other) -> !Double.isNaN(value) && value == other;
    /**
     * Missing rows are excluded even though NaN differs from every value.
     */
    public static DoubleBiPredicate isNotEqualTo = (value, other) -> !Double.isNaN(value) && value != other;
    public static DoubleBiPredicate isGreaterThan = (value, other) -> !Double.isNaN(value) && value > other;
    public static DoubleBiPredicate isGreaterThanOrEqualTo = (value, other) -> !Double.isNaN(value) && value >= other;
    public static DoubleBiPredicate isLessThan = (value, other) -> !Double.isNaN(value) && value < other;
    public static DoubleBiPredicate isLessThanOrEqualTo = (value, other) -> !Double.isNaN(value) && value <= other;
}
