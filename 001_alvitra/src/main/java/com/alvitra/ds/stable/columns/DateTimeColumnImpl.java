/*
 * Stores date-time values in a column as epoch-millisecond longs, with one long per row. Every
 * typed setter, appender and filler turns its input into that long: a LocalDateTime goes through
 * DateTimeColumn.localDateTimeToLong, a Timestamp through getTime, and text or an Object through
 * convert. All writes then pass through set or append, which fire onDataChanged or onDataAppended.
 * Reads turn the long back into a Timestamp or ISO text, with null for a missing row. The filters
 * test the raw longs with LongColumnImpl predicates over a given Selection and return a new bitmap
 * of row numbers.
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
import com.alvitra.ds.stable.utils.TypeUtils;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;

/**
 * Date-time column that stores each value as a long of epoch milliseconds in a LongArrayList. A
 * missing row holds MISSING_VALUE.
 */
public class DateTimeColumnImpl extends AbstractColumn implements DateTimeColumn {

    /**
     * Every missing-row check compares a stored long with this one constant, so a real date-time
     * that maps to this long reads back as missing.
     */
    public static final long MISSING_VALUE = (Long) ColumnType.LOCAL_DATE_TIME.getMissingValue();

    private static final int DEFAULT_ARRAY_SIZE = 128;
    private static final int BYTE_SIZE = Long.BYTES;

    /**
     * Row i lives at index i, and dataSize is this list's size rather than any selection's size.
     */
    private LongArrayList data;

    /**
     * The lambda reads data when it is called, not when it is built, so it sees rows written after
     * the column was built.
     */
    private final IntComparator comparator =
            (row1, row2) -> LongColumnImpl.compareValues(data.getLong(row1), data.getLong(row2));

    /**
     * Formatter chosen from the first text that convert parses and reused for later text; a failed
     * parse switches to TypeUtils.DATE_TIME_FORMATTER for good.
     */
    private DateTimeFormatter selectedFormatter;

    public DateTimeColumnImpl(String name) {
        this(name, DEFAULT_ARRAY_SIZE);
    }

    public DateTimeColumnImpl(String name, int initialSize) {
        super(name);
        this.data = new LongArrayList(initialSize);
    }

    /**
     * The metadata size is only an initial capacity; the column starts with no rows.
     */
    public DateTimeColumnImpl(ColumnMetadata metadata) {
        super(metadata);
        this.data = new LongArrayList(metadata.getSize());
    }

    private static boolean isMissingValue(long value) {
        return value == MISSING_VALUE;
    }

    @Override
    public int dataSize() {
        return data.size();
    }

    @Override
    public int capacity() {
        // Reports 0 capacity if data is still unassigned.
        return data != null ? data.capacity() : 0;
    }

    @Override
    public ColumnType type() {
        return ColumnType.LOCAL_DATE_TIME;
    }

    @Override
    public int byteSize() {
        return BYTE_SIZE;
    }

    @Override
    public LongArrayList data() {
        return data;
    }

    @Override
    public void set(int row, long value) {
        data.set(row, value);
        // The notification comes after the write, so a listener that reads this row sees the new
        // value.
        onDataChanged(row);
    }

    @Override
    public void set(int row, LocalDateTime value) {
        set(row, DateTimeColumn.localDateTimeToLong(value));
    }

    @Override
    public void set(int row, Timestamp value) {
        set(row, value.getTime());
    }

    @Override
    public void append(long value) {
        // Once add has run, the new row's index is size - 1, which is what onDataAppended
        // receives.
        data.add(value);
        onDataAppended(data.size() - 1);
    }

    @Override
    public void append(LocalDateTime value) {
        append(DateTimeColumn.localDateTimeToLong(value));
    }

    @Override
    public void append(Timestamp value) {
        append(value.getTime());
    }

    @Override
    public void assignWithValue(long value) {
        // Writes only the rows in this column's current selection, and each write goes through
        // set, so each row fires its own onDataChanged.
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            set(iterator.nextInt(), value);
        }
    }

    @Override
    public void assignWithValue(LocalDateTime value) {
        assignWithValue(DateTimeColumn.localDateTimeToLong(value));
    }

    @Override
    public void assignWithValue(Timestamp value) {
        assignWithValue(value.getTime());
    }

    @Override
    public void fillWithValue(long value, int size) {
        // Appends size copies one at a time, so each fires onDataAppended; a size of 0 or less
        // appends nothing.
        for (int i = 0; i < size; i++) {
            append(value);
        }
    }

    @Override
    public void fillWithValue(LocalDateTime value, int size) {
        fillWithValue(DateTimeColumn.localDateTimeToLong(value), size);
    }

    @Override
    public void fillWithValue(Timestamp value, int size) {
        fillWithValue(value.getTime(), size);
    }

    @Override
    public Timestamp get(int row) {
        long value = data.getLong(row);
        // Each call builds a new Timestamp, so changing the returned object does not change the
        // column.
        return isMissingValue(value) ? null : new Timestamp(value);
    }

    @Override
    public void removeLast() {
        // Removing from an empty column does nothing.
        if (dataSize() == 0) {
            return;
        }
        data.removeByIndex(dataSize() - 1);
        // After the removal, dataSize() equals the index the removed row had; with 5 rows it
        // passes 4.
        onDataRemoved(dataSize());
    }

    @Override
    protected void moveInternal(int from, int to) {
        // Overwrites the target row without any change notification and leaves the source row as
        // it was.
        data.set(to, data.getLong(from));
    }

    @Override
    protected void setSize(int size) {
        // Only shrinks the column, dropping rows from the end; a size at or above dataSize changes
        // nothing.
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
        // Sorts the backing array only up to size, so spare capacity past the last row stays out
        // of the sort; row order changes, so listeners get a full update.
        Arrays.sort(data.elements(), 0, data.size());
        onDataFullyUpdated();
    }

    @Override
    public void sortDescending() {
        long[] elements = data.elements();
        int length = data.size();
        // Sorts ascending and then reverses in place; for example [1, 3, 2] becomes [1, 2, 3] and
        // then [3, 2, 1], so rows that sort first ascending end up last.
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
        // Only a column of the same type may be appended, so its longs are already epoch
        // milliseconds.
        if (column.type() != type()) {
            throw new IllegalArgumentException("Cannot append " + column.type() + " column to " + type() + " column.");
        }
        // Copies only the source's selected rows, in selection order, as raw longs, so missing
        // rows stay missing.
        IntIterator iterator = column.getSelection().iterator();
        while (iterator.hasNext()) {
            append(column.getLong(iterator.nextInt()));
        }
    }

    @Override
    public void append(Column column, int row) {
        // A missing source row is appended as this column's own MISSING_VALUE rather than as the
        // source's raw long.
        if (column.isMissing(row)) {
            appendMissing();
        } else {
            append(column.getLong(row));
        }
    }

    @Override
    public void appendMissing() {
        append(MISSING_VALUE);
    }

    @Override
    public void appendObject(Object value) {
        // Any type that convert rejects throws before anything is appended.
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

    @Override
    public void setInt(int row, int value) {
        // Only long input is accepted as a raw value; the other primitive setters and getters
        // throw.
        throw new UnsupportedOperationException("DateTime.setInt");
    }

    @Override
    public void setShort(int row, short value) {
        throw new UnsupportedOperationException("DateTime.setShort");
    }

    @Override
    public void setLong(int row, long value) {
        set(row, value);
    }

    @Override
    public void setFloat(int row, float value) {
        throw new UnsupportedOperationException("DateTime.setFloat");
    }

    @Override
    public void setDouble(int row, double value) {
        throw new UnsupportedOperationException("DateTime.setDouble");
    }

    @Override
    public void setBoolean(int row, boolean value) {
        throw new UnsupportedOperationException("DateTime.setBoolean");
    }

    /**
     * ISO-8601 text, or null for a missing row.
     */
    @Override
    public String getString(int row) {
        long value = data.getLong(row);
        return isMissingValue(value) ? null : DateTimeColumn.longToLocalDateTime(value).toString();
    }

    @Override
    public Object getObject(int row) {
        return get(row);
    }

    @Override
    public int getInt(int row) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short getShort(int row) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the stored milliseconds, MISSING_VALUE for a missing row.
     */
    @Override
    public long getLong(int row) {
        return data.getLong(row);
    }

    @Override
    public float getFloat(int row) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getDouble(int row) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBoolean(int row) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMissing(int row) {
        // A row is missing exactly when its stored long equals MISSING_VALUE.
        return isMissingValue(data.getLong(row));
    }

    @Override
    public boolean isEmpty(Selection selection) {
        // True when the column has no rows or the selection has none, whichever holds first.
        return data.isEmpty() || selection.isEmpty();
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        // Gives the 8 bytes of the stored long in ByteBuffer's default big-endian order,
        // MISSING_VALUE included.
        return ByteBuffer.allocate(BYTE_SIZE).putLong(data.getLong(rowNumber)).array();
    }

    @Override
    public DateTimeColumn select(Selection selection) {
        // Sized to the selection and filled in selection order, so result row k holds selected row
        // k; missing rows are kept.
        DateTimeColumn result = emptyCopy(selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            result.append(data.getLong(iterator.nextInt()));
        }
        return result;
    }

    @Override
    public DateTimeColumn selectNoMissing(Selection selection) {
        // Starts at the default capacity, because how many rows survive is not known in advance.
        DateTimeColumn result = emptyCopy();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            long value = data.getLong(iterator.nextInt());
            if (!isMissingValue(value)) {
                result.append(value);
            }
        }
        return result;
    }

    @Override
    public DateTimeColumn emptyCopy() {
        return emptyCopy(DEFAULT_ARRAY_SIZE);
    }

    @Override
    public DateTimeColumn emptyCopy(int rowSize) {
        // Keeps only the name and comment; the new column has no rows.
        DateTimeColumn column = DateTimeColumn.create(name(), rowSize);
        column.setComment(comment());
        return column;
    }

    @Override
    public DateTimeColumn copy() {
        DateTimeColumnImpl column = (DateTimeColumnImpl) emptyCopy(data.size());
        // Copies all stored rows, not just the selected ones.
        column.data.addAll(data);
        return column;
    }

    @Override
    public DateTimeColumn trimToSelection(Selection selection) {
        return select(selection);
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
        // The predicate sees the raw stored long, so missing is judged by MISSING_VALUE.
        return select(LongColumnImpl.isMissing, selection);
    }

    @Override
    public Selection isNotMissing(Selection selection) {
        return select(LongColumnImpl.isNotMissing, selection);
    }

    @Override
    public Selection isEqualTo(LocalDateTime value, Selection selection) {
        // The LocalDateTime is turned into milliseconds once, and every row is compared as a long.
        return select(LongColumnImpl.isEqualTo, DateTimeColumn.localDateTimeToLong(value), selection);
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
    public Selection select(LongBiPredicate predicate, long value, Selection selection) {
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (predicate.test(data.getLong(row), value)) {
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
        // Compares raw longs, so the other column's getLong must give epoch milliseconds for the
        // order to be meaningful.
        return LongColumnImpl.compareValues(getLong(row1), column2.getLong(row2));
    }

    @Override
    public SnapshotTable summary() {
        // MISSING_VALUE marks "no value seen yet"; over selected values 5, 2 and 9, earliest ends
        // at 2 and latest at 9.
        long earliest = MISSING_VALUE;
        long latest = MISSING_VALUE;
        IntIterator iterator = getSelection().iterator();
        while (iterator.hasNext()) {
            long value = data.getLong(iterator.nextInt());
            if (!isMissingValue(value)) {
                earliest = isMissingValue(earliest) ? value : Math.min(earliest, value);
                latest = isMissingValue(latest) ? value : Math.max(latest, value);
            }
        }
        SnapshotTable table = SnapshotTable.create("Column: " + name());
        CategoryColumn measure = CategoryColumn.create("Measure");
        CategoryColumn value = CategoryColumn.create("Value");
        table.addColumn(measure);
        table.addColumn(value);

        measure.append("Count");
        value.append(String.valueOf(size()));
        measure.append("Missing");
        value.append(String.valueOf(countMissing()));
        measure.append("Earliest");
        // Earliest and Latest are null when every selected row is missing or the selection is
        // empty.
        value.append(isMissingValue(earliest) ? null : DateTimeColumn.longToLocalDateTime(earliest).toString());
        measure.append("Latest");
        value.append(isMissingValue(latest) ? null : DateTimeColumn.longToLocalDateTime(latest).toString());
        return table;
    }

    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();
        builder.append(title());
        // Prints every stored row, whatever the selection; for a missing row, StringBuilder
        // appends the text "null".
        for (int row = 0; row < dataSize(); row++) {
            builder.append(getString(row));
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "LocalDateTime column: " + name();
    }

    @Override
    public DateTimeColumn wrap(Selection selection) {
        // The view shares this column's storage and copies none of it.
        return new DateTimeColumnWrapper(this, selection);
    }

    /**
     * Parses the text as a date-time; null, empty text, the missing indicators and "-1" give
     * MISSING_VALUE.
     */
    public long convert(String value) {
        // These inputs are treated as missing before any parsing, so they never affect which
        // formatter is chosen.
        if (TypeUtils.isNullOrEmpty(value) || TypeUtils.MISSING_INDICATORS.contains(value) || value.equals("-1")) {
            return MISSING_VALUE;
        }
        // The first text that is not missing chooses the formatter, and every later value reuses
        // it.
        if (selectedFormatter == null) {
            selectedFormatter = TypeUtils.getDateTimeFormatter(value);
        }
        LocalDateTime dateTime;
        try {
            dateTime = LocalDateTime.parse(value, selectedFormatter);
        } catch (DateTimeParseException e) {
            selectedFormatter = TypeUtils.DATE_TIME_FORMATTER;
            dateTime = LocalDateTime.parse(value, selectedFormatter);
        }
        return DateTimeColumn.localDateTimeToLong(dateTime);
    }

    /**
     * A Number is taken as epoch milliseconds and a LocalDate as its start of day.
     */
    public long convert(Object value) {
        // Null takes the String branch; casting null is allowed, and the text check then gives
        // MISSING_VALUE.
        if (value == null || value instanceof String) {
            return convert((String) value);
        } else if (value instanceof Number) {
            // Any Number goes through longValue, so a fractional value loses its fraction.
            return ((Number) value).longValue();
        } else if (value instanceof Date) {
            // A Timestamp is a Date, so it also takes this branch.
            return ((Date) value).getTime();
        } else if (value instanceof LocalDateTime) {
            return DateTimeColumn.localDateTimeToLong((LocalDateTime) value);
        } else if (value instanceof LocalDate) {
            return DateTimeColumn.localDateTimeToLong(((LocalDate) value).atStartOfDay());
        }
        // Any other type, a LocalTime for example, is rejected.
        throw new IllegalArgumentException("Cannot convert value " + value + " to DateTime.");
    }
}
