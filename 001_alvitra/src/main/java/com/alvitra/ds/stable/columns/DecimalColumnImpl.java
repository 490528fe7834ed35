/*
 * Stores fixed-precision decimals as unscaled longs in one column-wide scale, so the stored long
 * is the value times 10 to the power scale. Every input path becomes an unscaled long before it
 * reaches appendInternal or setInternal, the two places that write and notify. Typed setters map
 * each source type's missing marker to MISSING_VALUE, and other inputs go through convert or
 * DecimalColumnUtils. Typed getters rescale back, and filters, sorting and comparison work on the
 * raw unscaled longs, which order the same way as the decimals because all rows share one scale.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.IntComparator;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.BitmapBackedSelection;
import com.alvitra.ds.stable.utils.Selection;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Decimal column kept as unscaled longs in this column's scale; DecimalColumnUtils does the
 * conversions. A missing row holds MISSING_VALUE.
 */
public class DecimalColumnImpl extends AbstractColumn implements DecimalColumn {

    /**
     * Every missing-row check compares a stored long with this one constant.
     */
    public static final long MISSING_VALUE = (Long) ColumnType.DECIMAL.getMissingValue();

    private static final int DEFAULT_ARRAY_SIZE = 128;
    private static final int BYTE_SIZE = Long.BYTES;

    /**
     * Precision and scale are fixed once checkPrecisionScale accepts them, and every stored long
     * is read in this scale.
     */
    private final int precision;
    private final int scale;
    private LongArrayList data;

    /**
     * Comparing raw longs is valid because every row shares the same scale.
     */
    private final IntComparator comparator =
            (row1, row2) -> LongColumnImpl.compareValues(data.getLong(row1), data.getLong(row2));

    public DecimalColumnImpl(String name, int precision, int scale) {
        this(name, precision, scale, DEFAULT_ARRAY_SIZE);
    }

    public DecimalColumnImpl(String name, int precision, int scale, int initialSize) {
        super(name);
        // The check runs before any field is assigned, so a bad precision or scale leaves no
        // column built.
        DecimalColumnUtils.checkPrecisionScale(precision, scale);
        this.precision = precision;
        this.scale = scale;
        this.data = new LongArrayList(initialSize);
    }

    public DecimalColumnImpl(ColumnMetadata metadata) {
        super(metadata);
        DecimalColumnUtils.checkPrecisionScale(metadata.getPrecision(), metadata.getScale());
        this.precision = metadata.getPrecision();
        this.scale = metadata.getScale();
        this.data = new LongArrayList(metadata.getSize());
    }

    public static boolean isMissingValue(long value) {
        return value == MISSING_VALUE;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public int getScale() {
        return scale;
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
        return ColumnType.DECIMAL;
    }

    @Override
    public int byteSize() {
        return BYTE_SIZE;
    }

    @Override
    public LongArrayList data() {
        return data;
    }

    /**
     * Stores the long exactly as given; callers must already have it in this column's scale.
     */
    private void appendInternal(long unscaledValue) {
        data.add(unscaledValue);
        onDataAppended(data.size() - 1);
    }

    /**
     * Writes without rescaling and then notifies listeners of the change.
     */
    private void setInternal(int row, long unscaledValue) {
        data.set(row, unscaledValue);
        onDataChanged(row);
    }

    @Override
    public void append(long value, int valueScale) {
        // Rescales from the caller's scale; for a column of scale 3, 1234 at scale 2 (12.34) is
        // stored as 12340.
        appendInternal(DecimalColumnUtils.convertToLongInScale(value, valueScale, scale));
    }

    @Override
    public void append(BigDecimal value) {
        appendInternal(convert(value));
    }

    @Override
    public void set(int row, BigDecimal value) {
        setInternal(row, convert(value));
    }

    @Override
    public BigDecimal get(int row) {
        long value = data.getLong(row);
        // Turns the unscaled long back into a decimal; 1234 at scale 2 gives 12.34.
        return isMissingValue(value) ? null : BigDecimal.valueOf(value, scale);
    }

    @Override
    public void removeLast() {
        if (dataSize() == 0) {
            return;
        }
        data.removeByIndex(dataSize() - 1);
        // After the removal, dataSize() equals the index the removed row had.
        onDataRemoved(dataSize());
    }

    @Override
    protected void moveInternal(int from, int to) {
        data.set(to, data.getLong(from));
    }

    @Override
    protected void setSize(int size) {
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
     * The missing value is the smallest long, so missing rows come first.
     */
    @Override
    public void sortAscending() {
        // Sorts the backing array only up to size, and then signals a full update.
        Arrays.sort(data.elements(), 0, data.size());
        onDataFullyUpdated();
    }

    @Override
    public void sortDescending() {
        long[] elements = data.elements();
        int length = data.size();
        // Sorts ascending and then reverses in place, so rows that sort first ascending end up
        // last.
        Arrays.sort(elements, 0, length);
        for (int i = 0; i < length / 2; i++) {
            long tmp = elements[i];
            elements[i] = elements[length - i - 1];
            elements[length - i - 1] = tmp;
        }
        onDataFullyUpdated();
    }

    @Override
    public void append(Column column) {
        // Only another DECIMAL column may be appended, though its scale may differ from this one.
        if (column.type() != type()) {
            throw new IllegalArgumentException("Cannot append " + column.type() + " column to " + type() + " column.");
        }
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            // Goes row by row through append(column, row), so each row gets the missing check and
            // scale handling.
            append(column, iterator.nextInt());
        }
    }

    @Override
    public void append(Column column, int row) {
        if (column.isMissing(row)) {
            appendMissing();
        } else if (column instanceof DecimalColumn) {
            // Takes the source's raw unscaled long with the source's scale and rescales it to this
            // column's scale.
            append(((DecimalColumn) column).data().getLong(row), column.getScale());
        } else {
            // Any other column goes through its object value and convert.
            appendInternal(convert(column.getObject(row)));
        }
    }

    @Override
    public void appendMissing() {
        appendInternal(MISSING_VALUE);
    }

    @Override
    public void appendObject(Object value) {
        appendInternal(convert(value));
    }

    @Override
    public void assignWithValue(Object value) {
        // The value is converted once and then written to each selected row.
        long unscaledValue = convert(value);
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            setInternal(iterator.nextInt(), unscaledValue);
        }
    }

    @Override
    public void fillWithValue(Object value, int size) {
        // A size of 0 or less appends nothing.
        long unscaledValue = convert(value);
        for (int i = 0; i < size; i++) {
            appendInternal(unscaledValue);
        }
    }

    @Override
    public void setObject(int row, Object value) {
        setInternal(row, convert(value));
    }

    @Override
    public void setString(int row, String value) {
        // Text is parsed straight into this scale and does not go through convert.
        setInternal(row, DecimalColumnUtils.convertFromStringInScale(value, scale));
    }

    @Override
    public void setShort(int row, short value) {
        // The short's own missing marker becomes MISSING_VALUE; any other value is scaled up from
        // scale 0, so 7 at scale 2 becomes 700.
        setInternal(row, ShortColumnImpl.isMissingValue(value) ? MISSING_VALUE
                : DecimalColumnUtils.convertToLongInScale(value, 0, scale));
    }

    @Override
    public void setInt(int row, int value) {
        setInternal(row, IntColumnImpl.isMissingValue(value) ? MISSING_VALUE
                : DecimalColumnUtils.convertToLongInScale(value, 0, scale));
    }

    @Override
    public void setLong(int row, long value) {
        setInternal(row, LongColumnImpl.isMissingValue(value) ? MISSING_VALUE
                : DecimalColumnUtils.convertToLongInScale(value, 0, scale));
    }

    @Override
    public void setFloat(int row, float value) {
        // A float missing marker becomes the double missing marker, so setDouble stores
        // MISSING_VALUE.
        setDouble(row, FloatColumnImpl.isMissingValue(value) ? DoubleColumnImpl.MISSING_VALUE : value);
    }

    @Override
    public void setDouble(int row, double value) {
        setInternal(row, DoubleColumnImpl.isMissingValue(value) ? MISSING_VALUE
                : DecimalColumnUtils.convertToLongInScale(value, scale));
    }

    @Override
    public void setBoolean(int row, boolean value) {
        // True is stored as 1 and false as 0 after rescaling, so at scale 2 true is stored as 100.
        setInternal(row, DecimalColumnUtils.convertToLongInScale(value ? 1 : 0, 0, scale));
    }

    @Override
    public String getString(int row) {
        long value = data.getLong(row);
        return isMissingValue(value) ? null : DecimalColumnUtils.convertToString(value, scale);
    }

    @Override
    public Object getObject(int row) {
        return get(row);
    }

    /**
     * The integer getters drop the fraction, rounding toward zero.
     */
    @Override
    public short getShort(int row) {
        // Math.toIntExact, the int getter below, throws ArithmeticException when the whole part
        // does not fit in an int.
        return isMissing(row) ? ShortColumnImpl.MISSING_VALUE : ShortColumnImpl.toShortExact(getLong(row));
    }

    @Override
    public int getInt(int row) {
        return isMissing(row) ? IntColumnImpl.MISSING_VALUE : Math.toIntExact(getLong(row));
    }

    @Override
    public long getLong(int row) {
        long value = data.getLong(row);
        // Rescales down to scale 0, and a missing row gives the long column's missing marker.
        return isMissingValue(value) ? LongColumnImpl.MISSING_VALUE
                : DecimalColumnUtils.convertToLongInScale(value, scale, 0);
    }

    @Override
    public float getFloat(int row) {
        return isMissing(row) ? FloatColumnImpl.MISSING_VALUE : (float) getDouble(row);
    }

    @Override
    public double getDouble(int row) {
        long value = data.getLong(row);
        // A missing row gives the double column's missing marker instead of a converted value.
        return isMissingValue(value) ? DoubleColumnImpl.MISSING_VALUE : DecimalColumnUtils.convertToDouble(value, scale);
    }

    @Override
    public boolean getBoolean(int row) {
        // Any nonzero unscaled value is true, so 0.01 is true; a missing row is false.
        return !isMissing(row) && data.getLong(row) != 0;
    }

    @Override
    public boolean isMissing(int row) {
        return isMissingValue(data.getLong(row));
    }

    @Override
    public boolean isEmpty(Selection selection) {
        return data.isEmpty() || selection.isEmpty();
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        return ByteBuffer.allocate(BYTE_SIZE).putLong(data.getLong(rowNumber)).array();
    }

    @Override
    public DecimalColumn select(Selection selection) {
        // emptyCopy builds a DecimalColumnImpl, so the cast holds, and raw longs are copied
        // without rescaling because both columns share one scale.
        DecimalColumnImpl result = (DecimalColumnImpl) emptyCopy(selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            result.appendInternal(data.getLong(iterator.nextInt()));
        }
        return result;
    }

    @Override
    public DecimalColumn selectNoMissing(Selection selection) {
        DecimalColumnImpl result = (DecimalColumnImpl) emptyCopy();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            long value = data.getLong(iterator.nextInt());
            if (!isMissingValue(value)) {
                result.appendInternal(value);
            }
        }
        return result;
    }

    @Override
    public DecimalColumn emptyCopy() {
        return emptyCopy(DEFAULT_ARRAY_SIZE);
    }

    @Override
    public DecimalColumn emptyCopy(int rowSize) {
        // The copy keeps precision, scale, name and comment but has no rows.
        DecimalColumn column = new DecimalColumnImpl(name(), precision, scale, rowSize);
        column.setComment(comment());
        return column;
    }

    @Override
    public DecimalColumn copy() {
        DecimalColumnImpl column = (DecimalColumnImpl) emptyCopy(data.size());
        // Copies all stored rows, not just the selected ones.
        column.data.addAll(data);
        return column;
    }

    @Override
    public DecimalColumn trimToSelection(Selection selection) {
        return select(selection);
    }

    /**
     * Each row minus the row before it in the selection; the first row, and any row next to a
     * missing one, is missing.
     */
    @Override
    public DecimalColumn difference(Selection selection) {
        // Unscaled values can be subtracted directly because they share one scale; 12.34 then
        // 12.50 is stored as 1234 then 1250, which gives 16, that is 0.16.
        DecimalColumnImpl result = new DecimalColumnImpl(name() + " - difference", precision, scale, selection.size());
        long previous = MISSING_VALUE;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            long value = data.getLong(iterator.nextInt());
            result.appendInternal(isMissingValue(value) || isMissingValue(previous) ? MISSING_VALUE : value - previous);
            // previous takes the current value even when it is missing, so the row after a missing
            // row is also missing.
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
        // The predicate sees the raw unscaled long, so missing is judged by MISSING_VALUE.
        return select(LongColumnImpl.isMissing, selection);
    }

    @Override
    public Selection isNotMissing(Selection selection) {
        return select(LongColumnImpl.isNotMissing, selection);
    }

    @Override
    public Selection select(LongPredicate predicate, Selection selection) {
        // The result holds this column's row numbers, only those from the given selection that
        // pass the predicate.
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (predicate.test(data.getLong(row))) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public Selection select(LongBiPredicate predicate, long unscaledValue, Selection selection) {
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (predicate.test(data.getLong(row), unscaledValue)) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public IntComparator rowComparator() {
        return comparator;
    }

    /**
     * Another decimal column is compared exactly, any other column by its double value.
     */
    @Override
    public int compare(int row1, Column column2, int row2) {
        if (column2 instanceof DecimalColumn) {
            BigDecimal value1 = get(row1);
            BigDecimal value2 = ((DecimalColumn) column2).get(row2);
            // A missing row sorts before any value, and two missing rows compare as equal.
            if (value1 == null) {
                return value2 == null ? 0 : -1;
            }
            // BigDecimal.compareTo ignores scale, so 1.5 and 1.50 compare as equal across columns
            // of different scales.
            return value2 == null ? 1 : value1.compareTo(value2);
        }
        // For any other column, both rows are compared as doubles through
        // DoubleColumnImpl.compareValues.
        return DoubleColumnImpl.compareValues(getDouble(row1), column2.getDouble(row2));
    }

    @Override
    public SnapshotTable summary() {
        return NumericSummary.summarize(this);
    }

    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();
        builder.append(title());
        // Prints every stored row, whatever the selection; a missing row prints as "null".
        for (int row = 0; row < dataSize(); row++) {
            builder.append(getString(row));
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Decimal(" + precision + "," + scale + ") column: " + name();
    }

    @Override
    public DecimalColumn wrap(Selection selection) {
        return new DecimalColumnWrapper(this, selection);
    }

    /**
     * Converts a value to an unscaled long in this column's scale; null, empty text, the missing
     * indicators and NaN give MISSING_VALUE.
     */
    public long convert(Object value) {
        // NaN is caught here, before any conversion, and becomes MISSING_VALUE.
        if (value instanceof Double && ((Double) value).isNaN()
                || value instanceof Float && ((Float) value).isNaN()) {
            return MISSING_VALUE;
        }
        if (value instanceof Float) {
            // A Float is widened to double, so DecimalColumnUtils gets a Double rather than a
            // Float.
            value = ((Float) value).doubleValue();
        }
        return DecimalColumnUtils.convertFromObjectInScale(value, scale);
    }
}
