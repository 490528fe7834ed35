/*
 * Keeps a short column in a growable primitive list, one element per row, with the missing marker
 * standing in for absent values. Single-row writes go through append and set, which call the
 * inherited change hooks after each edit, while sorting and clearing report once for the whole
 * column. Values from wider types are narrowed with toShortExact, which throws rather than wraps,
 * and typed getters widen back while mapping the missing marker to the target type's. Filters walk
 * a Selection and build a new bitmap-backed Selection of matching row numbers.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.ShortBiPredicate;
import com.alvitra.ds.stable.filtering.ShortPredicate;
import com.alvitra.ds.stable.lists.ShortArrayList;
import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.BitmapBackedSelection;
import com.alvitra.ds.stable.utils.Selection;
import com.alvitra.ds.stable.utils.TypeUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Short column kept as primitive short values. A missing row holds MISSING_VALUE (Short.MIN_VALUE), so a real
 * value equal to it reads back as missing.
 */
public class ShortColumnImpl extends AbstractColumn implements ShortColumn {

    /**
     * Read from the column type so this class and ColumnType agree on the marker; the cast fails
     * at class initialisation if that value is not a Short.
     */
    public static final short MISSING_VALUE = (Short) ColumnType.SHORT.getMissingValue();

    private static final int DEFAULT_ARRAY_SIZE = 128;
    private static final int BYTE_SIZE = Short.BYTES;

    private ShortArrayList data;

    /**
     * Orders rows by stored value through compareValues, so missing rows come first; it reads data
     * on every call, so it follows later edits.
     */
    private final IntComparator comparator = (row1, row2) -> compareValues(get(row1), get(row2));

    public ShortColumnImpl(String name) {
        this(name, new ShortArrayList(DEFAULT_ARRAY_SIZE));
    }

    public ShortColumnImpl(String name, int initialSize) {
        this(name, new ShortArrayList(initialSize));
    }

    public ShortColumnImpl(ColumnMetadata metadata) {
        super(metadata);
        this.data = new ShortArrayList(metadata.getSize());
    }

    private ShortColumnImpl(String name, ShortArrayList data) {
        super(name);
        this.data = data;
    }

    public static boolean isMissingValue(short value) {
        return value == MISSING_VALUE;
    }

    /**
     * Narrows a value to short, failing instead of wrapping around when it does not fit.
     */
    public static short toShortExact(long value) {
        // The check runs on the full long, before any narrowing; e.g. 32767 passes, while 32768 or
        // -32769 throws.
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new ArithmeticException("Value " + value + " does not fit in a short.");
        }
        return (short) value;
    }

    @Override
    public int dataSize() {
        return data.size();
    }

    @Override
    public int capacity() {
        // Reports 0 while data is still unassigned instead of failing.
        return data != null ? data.capacity() : 0;
    }

    @Override
    public ColumnType type() {
        return ColumnType.SHORT;
    }

    @Override
    public int byteSize() {
        return BYTE_SIZE;
    }

    @Override
    public ShortArrayList data() {
        return data;
    }

    @Override
    public void append(short value) {
        data.add(value);
        // Reports the index of the new row, the new size minus one; e.g. appending to an empty
        // column reports row 0.
        onDataAppended(data.size() - 1);
    }

    @Override
    public void set(int row, short value) {
        data.set(row, value);
        onDataChanged(row);
    }

    @Override
    public void assignWithValue(short value) {
        // Only rows in the current selection are overwritten, each through set so every change is
        // reported.
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            set(iterator.nextInt(), value);
        }
    }

    @Override
    public void fillWithValue(short value, int size) {
        // Adds size new rows through append; a size of zero or less adds nothing.
        for (int i = 0; i < size; i++) {
            append(value);
        }
    }

    @Override
    public short get(int row) {
        return data.getShort(row);
    }

    @Override
    public void removeLast() {
        // Removing from an empty column does nothing rather than failing.
        if (dataSize() == 0) {
            return;
        }
        data.removeByIndex(dataSize() - 1);
        // After removal dataSize() equals the removed row's index; e.g. from 3 rows, row 2 is
        // removed and 2 is reported.
        onDataRemoved(dataSize());
    }

    @Override
    protected void moveInternal(int from, int to) {
        // Overwrites the destination with the source value; no change hook runs here.
        data.set(to, data.getShort(from));
    }

    @Override
    protected void setSize(int size) {
        // Only shrinks: a size at or above the current row count leaves the data unchanged, and no
        // hook runs.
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
     * Sorts the stored values; the missing value is the smallest short, so missing rows come first.
     */
    @Override
    public void sortAscending() {
        // Sorts the backing array in place over the used prefix only, then reports a full update
        // because any row may have moved.
        Arrays.sort(data.elements(), 0, data.size());
        onDataFullyUpdated();
    }

    @Override
    public void sortDescending() {
        // Sorts ascending and then reverses the used prefix, so missing rows, holding the smallest
        // short, end up last; e.g. 2, missing, 9 becomes 9, 2, missing.
        short[] elements = data.elements();
        int length = data.size();
        Arrays.sort(elements, 0, length);
        for (int i = 0; i < length / 2; i++) {
            short tmp = elements[i];
            elements[i] = elements[length - i - 1];
            elements[length - i - 1] = tmp;
        }
        onDataFullyUpdated();
    }

    @Override
    public void append(Column column) {
        // Only a column of the same type is accepted; each shown source row is read through
        // getShort, which keeps a missing row as the marker.
        if (column.type() != type()) {
            throw new IllegalArgumentException("Cannot append " + column.type() + " column to " + type() + " column.");
        }
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            append(column.getShort(iterator.nextInt()));
        }
    }

    @Override
    public void append(Column column, int row) {
        // This form checks no type: a missing source row becomes this column's marker, and any
        // other row is read through the source's getShort.
        if (column.isMissing(row)) {
            appendMissing();
        } else {
            append(column.getShort(row));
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

    /**
     * A non-missing int outside the short range throws ArithmeticException; the int marker is
     * mapped first, so it never reaches toShortExact.
     */
    @Override
    public void setInt(int row, int value) {
        set(row, IntColumnImpl.isMissingValue(value) ? MISSING_VALUE : ShortColumnImpl.toShortExact(value));
    }

    /**
     * The long marker is mapped before narrowing, since it lies far outside the short range and
     * would otherwise throw.
     */
    @Override
    public void setLong(int row, long value) {
        set(row, LongColumnImpl.isMissingValue(value) ? MISSING_VALUE : ShortColumnImpl.toShortExact(value));
    }

    /**
     * The float is truncated to long before the range check; e.g. 12.9f stores 12, while 40000.0f
     * throws ArithmeticException.
     */
    @Override
    public void setFloat(int row, float value) {
        set(row, FloatColumnImpl.isMissingValue(value) ? MISSING_VALUE : ShortColumnImpl.toShortExact((long) value));
    }

    @Override
    public void setDouble(int row, double value) {
        set(row, DoubleColumnImpl.isMissingValue(value) ? MISSING_VALUE : ShortColumnImpl.toShortExact((long) value));
    }

    /**
     * true is stored as 1 and false as 0, so a boolean can never write the missing marker.
     */
    @Override
    public void setBoolean(int row, boolean value) {
        set(row, value ? (short) 1 : (short) 0);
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
        return isMissing(row) ? ShortColumnImpl.MISSING_VALUE : get(row);
    }

    /**
     * Widening a short to int, long, float or double is exact, so only the missing case needs
     * mapping in these getters.
     */
    @Override
    public int getInt(int row) {
        return isMissing(row) ? IntColumnImpl.MISSING_VALUE : get(row);
    }

    @Override
    public long getLong(int row) {
        return isMissing(row) ? LongColumnImpl.MISSING_VALUE : get(row);
    }

    @Override
    public float getFloat(int row) {
        return isMissing(row) ? FloatColumnImpl.MISSING_VALUE : get(row);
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
        // isMissing is checked first so the marker, which is non-zero, does not read as true.
        return !isMissing(row) && get(row) != 0;
    }

    @Override
    public boolean isMissing(int row) {
        return isMissingValue(get(row));
    }

    @Override
    public boolean isEmpty(Selection selection) {
        // True when either the column holds no rows or the selection is empty; missing values
        // among selected rows are not considered.
        return data.isEmpty() || selection.isEmpty();
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        // Encodes the raw stored value as two bytes in ByteBuffer's default big-endian order.
        return ByteBuffer.allocate(BYTE_SIZE).putShort(get(rowNumber)).array();
    }

    @Override
    public ShortColumn select(Selection selection) {
        // Presized to the selection's size; the raw get copies missing rows as the marker, so they
        // stay missing in the result.
        ShortColumn result = emptyCopy(selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            result.append(get(iterator.nextInt()));
        }
        return result;
    }

    @Override
    public ShortColumn selectNoMissing(Selection selection) {
        // The number of kept rows is unknown in advance, so the default presize is used.
        ShortColumn result = emptyCopy();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            short value = get(iterator.nextInt());
            if (!isMissingValue(value)) {
                result.append(value);
            }
        }
        return result;
    }

    @Override
    public ShortColumn emptyCopy() {
        return emptyCopy(DEFAULT_ARRAY_SIZE);
    }

    @Override
    public ShortColumn emptyCopy(int rowSize) {
        // Keeps the name and comment but none of the values.
        ShortColumn column = ShortColumn.create(name(), rowSize);
        column.setComment(comment());
        return column;
    }

    @Override
    public ShortColumn copy() {
        // The copy gets a list of its own, so later writes to either column do not show in the
        // other.
        ShortArrayList values = new ShortArrayList(data.size());
        values.addAll(data);
        ShortColumnImpl column = new ShortColumnImpl(name(), values);
        column.setComment(comment());
        return column;
    }

    @Override
    public ShortColumn trimToSelection(Selection selection) {
        return select(selection);
    }

    /**
     * Each row minus the row before it in the selection; the first row, and any row next to a
     * missing one, is missing.
     */
    @Override
    public ShortColumn difference(Selection selection) {
        // e.g. values 100, 70, missing, 40 over a full selection give missing, -30, missing,
        // missing: the first has no predecessor and the last two touch the missing row.
        ShortColumn result = ShortColumn.create(name() + " - difference", selection.size());
        // Starting from the marker makes the first row's difference missing without a special
        // case.
        short previous = MISSING_VALUE;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            short value = get(iterator.nextInt());
            // Java subtracts shorts as ints, so the cast is needed to store the difference back as
            // a short.
            result.append(isMissingValue(value) || isMissingValue(previous) ? MISSING_VALUE : (short) (value - previous));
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
        // Goes through the predicate form, so each call returns a new Selection of the matching
        // row numbers.
        return select(isMissing, selection);
    }

    @Override
    public Selection isNotMissing(Selection selection) {
        return select(isNotMissing, selection);
    }

    @Override
    public Selection select(ShortPredicate predicate, Selection selection) {
        // A new Selection is built on every call; rows outside the input selection are never
        // tested, and an empty selection gives an empty result.
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (predicate.test(data.getShort(row))) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public Selection select(ShortBiPredicate predicate, short value, Selection selection) {
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            // The stored value is the predicate's first argument and the given value its second;
            // e.g. isGreaterThanOrEqualTo with 10 keeps a stored 10 but not 9 or a missing row.
            if (predicate.test(data.getShort(row), value)) {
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
        // Widens both sides to long through getLong and reuses the long ordering, so a short row
        // can be compared with a row of another column, with missing on either side mapped to the
        // long marker first.
        return LongColumnImpl.compareValues(getLong(row1), column2.getLong(row2));
    }

    /**
     * Two missing values compare as equal; otherwise a missing value sorts first.
     */
    public static int compareValues(short value1, short value2) {
        if (isMissingValue(value1)) {
            return isMissingValue(value2) ? 0 : -1;
        } else if (isMissingValue(value2)) {
            return 1;
        }
        return Short.compare(value1, value2);
    }

    @Override
    public SnapshotTable summary() {
        return NumericSummary.summarize(this);
    }

    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();
        builder.append(title());
        // Prints every stored row, not just the selected ones; a missing row's null string is
        // appended as the text null.
        for (int row = 0; row < dataSize(); row++) {
            builder.append(getString(row));
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Short column: " + name();
    }

    @Override
    public ShortColumn wrap(Selection selection) {
        // The wrapper shares this column's storage, so writes through it change this column.
        return new ShortColumnWrapper(this, selection);
    }

    /**
     * Null, empty text and the missing indicators give MISSING_VALUE.
     */
    public short convert(String value) {
        // Text is matched against the indicators as given but trimmed before parsing; e.g. " 7 "
        // parses to 7, while "40000" throws NumberFormatException because it exceeds the short
        // range.
        if (TypeUtils.isNullOrEmpty(value) || TypeUtils.MISSING_INDICATORS.contains(value)) {
            return MISSING_VALUE;
        }
        return Short.parseShort(value.trim());
    }

    public short convert(Object value) {
        // null is routed to the String overload, where it becomes the marker.
        if (value == null || value instanceof String) {
            return convert((String) value);
        } else if (value instanceof Number) {
            // Any Number is narrowed with shortValue(), not toShortExact; a Double such as 2.7
            // becomes 2.
            return ((Number) value).shortValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? (short) 1 : (short) 0;
        }
        throw new IllegalArgumentException("Cannot convert value " + value + " to Short.");
    }

    /**
     * Shared filters over stored values. Only isMissing matches a missing row.
     */
    public static ShortPredicate isMissing = value -> value == MISSING_VALUE;
    /**
     * Every comparison predicate tests the stored value against the marker first, so a missing row
     * is excluded whatever the other value is.
     */
    public static ShortPredicate isNotMissing = value -> value != MISSING_VALUE;
    public static ShortBiPredicate isEqualTo = (value, other) -> value != MISSING_VALUE && value == other;
    public static ShortBiPredicate isNotEqualTo = (value, other) -> value != MISSING_VALUE && value != other;
    public static ShortBiPredicate isGreaterThan = (value, other) -> value != MISSING_VALUE && value > other;
    public static ShortBiPredicate isGreaterThanOrEqualTo = (value, other) -> value != MISSING_VALUE && value >= other;
    public static ShortBiPredicate isLessThan = (value, other) -> value != MISSING_VALUE && value < other;
    public static ShortBiPredicate isLessThanOrEqualTo = (value, other) -> value != MISSING_VALUE && value <= other;
}
