/*
 * Stores a column of dates as longs, each being the millisecond value that java.sql.Date gives for
 * a date, kept in a LongArrayList in row order. Values arrive as LocalDate, java.util.Date, raw
 * longs or parsed strings. Each is reduced to a long by localDateToLong, getTime or convert, then
 * passed through appendInternal or set, which report the change to the base class. One long
 * sentinel, MISSING_VALUE, marks absent rows, and the filters, min/max, counting and row
 * comparator test for it by equality. Queries take a Selection of row indices and return either a
 * new BitmapBackedSelection of matching rows or a new column built by appending the selected
 * values.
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DateColumnImpl extends AbstractColumn implements DateColumn {

    /**
     * The value stored in a row to mean "no date"; it is read once from the column type, and every
     * missing test in this class is an exact equality against it.
     */
    public static final long MISSING_VALUE = (Long) ColumnType.LOCAL_DATE.getMissingValue();

    /**
     * Initial capacity of the backing list for the constructors that are not given a size.
     */
    private static final int DEFAULT_ARRAY_SIZE = 128;
    /**
     * Bytes per row reported by byteSize and written by asBytes: one long.
     */
    private static final int BYTE_SIZE = 8;

    /**
     * Backing storage with one long per row; row i is list index i, so the list size is the row
     * count.
     */
    private LongArrayList data;

    /**
     * Orders row indices by the dates stored at those rows, using compare(long, long), so missing
     * rows sort before any real date; the boxed overload unboxes and defers to the int one.
     */
    private final IntComparator comparator = new IntComparator() {
        @Override
        public int compare(Integer i1, Integer i2) {
            return compare((int) i1, (int) i2);
        }

        @Override
        public int compare(int i1, int i2) {
            // The outer-class qualifier is required because the inner compare methods hide the
            // outer private compare(long, long) by name.
            return DateColumnImpl.this.compare(getLongInternal(i1), getLongInternal(i2));
        }
    };
    /**
     * Chosen from the first string that convert parses, then reused for every later string; after
     * a parse failure it is replaced by TypeUtils.DATE_FORMATTER and stays that way.
     */
    private DateTimeFormatter selectedFormatter;
    /**
     * Locale applied to whichever formatter convert selects.
     */
    private final Locale locale;

    public DateColumnImpl(String name) {
        this(name, Locale.getDefault());
    }

    public DateColumnImpl(String name, Locale locale) {
        this(name, new LongArrayList(DEFAULT_ARRAY_SIZE), locale);
    }

    public DateColumnImpl(String name, int initialSize) {
        this(name, new LongArrayList(initialSize));
    }

    /**
     * Appends each LocalDate in list order through append, so each element is converted by
     * localDateToLong and reported as its own append.
     */
    public DateColumnImpl(String name, List<LocalDate> data) {
        this(name);
        for (LocalDate date : data) {
            append(date);
        }
    }

    private DateColumnImpl(String name, LongArrayList data) {
        this(name, data, Locale.getDefault());
    }

    /**
     * Every list-based constructor ends here, and the given list object becomes the storage
     * itself.
     */
    private DateColumnImpl(String name, LongArrayList data, Locale locale) {
        super(name);
        this.data = data;
        this.locale = locale;
    }

    public DateColumnImpl(ColumnMetadata metadata) {
        this(metadata, Locale.getDefault());
    }

    /**
     * Metadata constructors start with an empty list of the default capacity.
     */
    public DateColumnImpl(ColumnMetadata metadata, Locale locale) {
        super(metadata);
        data = new LongArrayList(DEFAULT_ARRAY_SIZE);
        this.locale = locale;
    }

    @Override
    public int dataSize() {
        return data.size();
    }

    @Override
    public int capacity() {
        // Reports 0 when no storage has been assigned.
        return data != null ? data.capacity() : 0;
    }

    @Override
    public ColumnType type() {
        return ColumnType.LOCAL_DATE;
    }

    @Override
    public SnapshotTable summary() {
        // Builds a two-column Measure/Value table; Earliest and Latest are the long values from
        // min() and max(), written as numbers rather than as formatted dates.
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
        value.append(String.valueOf(min()));

        measure.append("Latest");
        value.append(String.valueOf(max()));
        return table;
    }

    /**
     * Every append path ends here, so the base class is told the index of each new row, which
     * equals the size before the add.
     */
    private void appendInternal(long value) {
        data.add(value);
        onDataAppended(data.size() - 1);
    }

    @Override
    public void set(int index, long value) {
        // The index must already be a row; the change is then reported for that index.
        data.set(index, value);
        onDataChanged(index);
    }

    @Override
    public void set(int index, LocalDate value) {
        set(index, localDateToLong(value));
    }

    /**
     * Stores the Date's millisecond timestamp as is, including any time of day, so it can differ
     * from the value the LocalDate setter stores for the same day.
     */
    @Override
    public void set(int index, Date date) {
        set(index, date.getTime());
    }

    @Override
    public void removeLast() {
        // On an empty column nothing is removed and nothing is reported.
        if (dataSize() == 0) {
            // the column is empty
            return;
        }
        data.removeByIndex(dataSize() - 1);
        // After removal dataSize() equals the index the removed row had. For example, with 5 rows,
        // index 4 is removed and 4 is reported.
        onDataRemoved(dataSize());
    }

    @Override
    protected void moveInternal(int from, int to) {
        // Overwrites the value at to with the value at from; the slot at from keeps its value, and
        // no change is reported here.
        data.set(to, data.getLong(from));
    }

    @Override
    protected void setSize(int size) {
        // Drops rows from the end until size remain. For example, with 7 rows and size 4, indices
        // 6, 5 and 4 are removed. When size is at least the row count, toRemove is not positive
        // and nothing happens.
        int toRemove = data.size() - size;
        int last = data.size() - 1;
        while (toRemove > 0) {
            data.removeByIndex(last);
            last--;
            toRemove--;
        }
    }

    @Override
    public void append(LocalDate date) {
        appendInternal(localDateToLong(date));
    }

    @Override
    public void append(Date date) {
        appendInternal(date.getTime());
    }

    @Override
    public void append(long value) {
        appendInternal(value);
    }

    @Override
    public void assignWithValue(LocalDate value) {
        assignWithValue(localDateToLong(value));
    }

    @Override
    public void assignWithValue(Date date) {
        assignWithValue(date.getTime());
    }

    @Override
    public void assignWithValue(long value) {
        // Overwrites each existing row with the same value; the row count is unchanged, and an
        // empty column stays empty.
        for (int i = 0; i < size(); i++) {
            set(i, value);
        }
    }

    @Override
    public void fillWithValue(LocalDate value, int size) {
        fillWithValue(localDateToLong(value), size);
    }

    @Override
    public void fillWithValue(Date date, int size) {
        fillWithValue(date.getTime(), size);
    }

    @Override
    public void fillWithValue(long value, int size) {
        // Appends size copies after the existing rows rather than overwriting. For example, 2 rows
        // followed by fillWithValue(v, 3) gives 5 rows, with rows 2 to 4 equal to v.
        for (int i = 0; i < size; i++) {
            append(value);
        }
    }

    @Override
    public void clear() {
        data.clear();
        onDataCleared();
    }

    @Override
    public void set(LocalDate newValue, Selection rowSelection) {
        // Each row index in the selection must already exist in this column.
        for (int row : rowSelection) {
            set(row, newValue);
        }
    }

    @Override
    public void trimToSize() {
        data.trimToSize();
    }

    @Override
    public void sortAscending() {
        // Sorts only the used part of the backing array, in place, then reports a full update. The
        // sentinel is ordered by its numeric value here, unlike in compare, which puts it first.
        Arrays.sort(data.elements(), 0, data.size());
        onDataFullyUpdated();
    }

    @Override
    public void sortDescending() {
        // Sorts ascending and then reverses the used range by swapping ends. For 5 values it swaps
        // 0↔4 and 1↔3 and leaves index 2 in place.
        final int length = data.size();
        final long[] a = data.elements();
        Arrays.sort(a, 0, length);
        for (int i = 0; i < length / 2; ++i) {
            final long tmp = a[i];
            a[i] = a[length - i - 1];
            a[length - i - 1] = tmp;
        }
        onDataFullyUpdated();
    }

    @Override
    public void assignWithValue(Object object) {
        // convert runs once, and that single result is written to every existing row.
        long value = convert(object);
        for (int i = 0; i < size(); i++) {
            set(i, value);
        }
    }

    @Override
    public void fillWithValue(Object object, int size) {
        fillWithValue(convert(object), size);
    }

    @Override
    public void append(Column column) {
        // Only a column reporting the same type is accepted; it is then treated as a DateColumn,
        // and its raw longs, sentinels included, are appended unchanged.
        if (column.type() != type()) {
            throw new IllegalArgumentException();
        }
        DateColumn longColumn = (DateColumn) column;
        for (int i = 0; i < longColumn.size(); i++) {
            appendInternal(longColumn.getLong(i));
        }
    }

    @Override
    public LongArrayList data() {
        // Returns the backing list itself, so changes made through it skip the change
        // notifications.
        return data;
    }

    @Override
    public String getString(int row) {
        return toDateString(getLongInternal(row));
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

    @Override
    public long getLong(int row) {
        return getLongInternal(row);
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
        // A row is missing only if it holds exactly MISSING_VALUE.
        return isMissingValue(getLong(row));
    }

    @Override
    public long firstElement(final Selection selection) {
        // Reads the first row the selection yields; an empty selection gives MISSING_VALUE.
        IntIterator iterator = selection.iterator();
        if (iterator.hasNext()) {
            return getLongInternal(iterator.nextInt());
        } else {
            return MISSING_VALUE;
        }
    }

    @Override
    public java.sql.Date get(int index) {
        // Missing rows give null; any other row gives a java.sql.Date wrapping the stored
        // milliseconds.
        return isMissing(index) ? null : new java.sql.Date(getLongInternal(index));
    }

    @Override
    public void appendObject(Object value) {
        appendInternal(convert(value));
    }

    @Override
    public void append(Column column, int row) {
        // A missing source row is appended as this column's own sentinel, whatever the source
        // stores; any other row is copied as its long.
        if (column.isMissing(row)) {
            appendMissing();
        } else {
            append(column.getLong(row));
        }
    }

    @Override
    public void appendMissing() {
        append(getMissingValue());
    }


    @Override
    public void setObject(int index, Object object) {
        set(index, convert(object));
    }

    /**
     * Parsing here may choose or replace the cached formatter; see convert(String).
     */
    @Override
    public void setString(int row, String value) {
        set(row, convert(value));
    }

    @Override
    public void setInt(int row, int value) {
        throw new UnsupportedOperationException("Date.setInt");
    }

    @Override
    public void setShort(int row, short value) {
        throw new UnsupportedOperationException("Date.setShort");
    }

    @Override
    public void setLong(int row, long value) {
        set(row, value);
    }

    @Override
    public void setFloat(int row, float value) {
        throw new UnsupportedOperationException("Date.setFloat");
    }

    @Override
    public void setDouble(int row, double value) {
        throw new UnsupportedOperationException("Date.setDouble");
    }

    @Override
    public void setBoolean(int row, boolean value) {
        throw new UnsupportedOperationException("Date.setBoolean");
    }

    private long getLongInternal(int index) {
        return data.getLong(index);
    }

    @Override
    public boolean isEmpty(Selection selection) {
        // True when either the column or the selection has no rows.
        return data.isEmpty() || selection.isEmpty();
    }


    private boolean isMissingValue(long value) {
        return value == MISSING_VALUE;
    }

    public long getMissingValue() {
        return MISSING_VALUE;
    }

    @Override
    public Selection isNotMissing(Selection selection) {
        return select(isNotMissing, selection);
    }

    @Override
    public List<LocalDate> asList() {
        // Collects the dates that iterator() produces into a new list presized to the row count.
        List<LocalDate> dates = new ArrayList<>(size());
        Iterator<LocalDate> iter = iterator();
        while (iter.hasNext()) {
            dates.add(iter.next());
        }
        return dates;
    }

    public boolean contains(LocalDate localDate) {
        // Matches only the exact stored value for the start of that day, so a row set from a Date
        // that carries a time of day will not match.
        long date = localDateToLong(localDate);
        return data().contains(date);
    }

    @Override
    public int byteSize() {
        return BYTE_SIZE;
    }

    @Override
    public byte[] asBytes(int rowNumber) {
        // The stored long as 8 bytes in ByteBuffer's default big-endian order.
        return ByteBuffer.allocate(BYTE_SIZE).putLong(getLongInternal(rowNumber)).array();
    }

    @Override
    public long min(final Selection rows) {
        // Scans only the selected rows and skips missing ones; if none remain, the MAX_VALUE start
        // is replaced by MISSING_VALUE. For example, rows holding 300, missing and 100 give 100.
        long min = Long.MAX_VALUE;
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            long next = getLong(iterator.nextInt());
            if (!isMissingValue(next) && next < min) {
                min = next;
            }
        }
        if (min == Long.MAX_VALUE) {
            min = MISSING_VALUE;
        }
        return min;
    }

    @Override
    public long max(final Selection rows) {
        // Mirror of min: it starts at Long.MIN_VALUE, and an empty or all-missing selection gives
        // MISSING_VALUE.
        long max = Long.MIN_VALUE;
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            long next = getLong(iterator.nextInt());
            if (!isMissingValue(next) && next > max) {
                max = next;
            }
        }
        if (max == Long.MIN_VALUE) {
            max = MISSING_VALUE;
        }
        return max;
    }

    @Override
    public Column select(Selection rows) {
        IntIterator iterator = rows.iterator();
        // The new column holds the selected values in selection order, with missing rows kept as
        // the sentinel.
        DateColumn result = emptyCopy();
        while (iterator.hasNext()) {
            result.append(getLong(iterator.nextInt()));
        }
        return result;
    }

    @Override
    public Column selectNoMissing(Selection rows) {
        IntIterator iterator = rows.iterator();
        DateColumn result = emptyCopy();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            // Missing rows are skipped, so the result can be shorter than the selection.
            if (!isMissing(row)) {
                result.append(getLong(row));
            }
        }
        return result;
    }

    @Override
    public DateColumn emptyCopy() {
        // A new column with the same name and comment and no rows.
        DateColumn column = DateColumn.create(name());
        column.setComment(comment());
        return column;
    }

    @Override
    public DateColumn emptyCopy(int rowSize) {
        DateColumn column = DateColumn.create(name(), rowSize);
        column.setComment(comment());
        return column;
    }

    @Override
    public DateColumn copy() {
        // The new column is constructed with this column's backing list object; only the comment
        // is set separately.
        DateColumn column = new DateColumnImpl(name(), data);
        column.setComment(comment());
        return column;
    }

    @Override
    public DateColumn trimToSelection(Selection selection) {
        // Like select, but the new column is presized to the selection's size.
        DateColumn column = emptyCopy(selection.size());
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            column.append(getLong(iterator.nextInt()));
        }
        return column;
    }

    @Override
    public LongArrayList top(int n, final Selection rows) {
        // Copies the selected values, missing ones included, into a temporary long column and
        // sorts it ascending.
        final LongColumn result = LongColumn.create("tmp", rows.size());
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            result.append(getLong(iterator.nextInt()));
        }
        result.sortAscending();
        LongArrayList top = new LongArrayList();
        // Reads from the end backwards, so the result is largest first. For example, values 5, 1,
        // 9, 3 with n = 2 give 9, 5. The i >= 0 bound stops the loop when n exceeds the count.
        for (int i = result.data().size() - 1; i >= (result.data().size() - n) && i >= 0; i--) {
            top.add(result.get(i));
        }
        return top;
    }

    @Override
    public LongArrayList bottom(int n, final Selection rows) {
        final LongColumn result = LongColumn.create("tmp", rows.size());
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            result.append(getLong(iterator.nextInt()));
        }
        result.sortAscending();
        LongArrayList bottom = new LongArrayList();
        // Reads from the front, smallest first; when n is larger than the count, every value is
        // returned.
        for (int i = 0; i < n && i < result.data().size(); i++) {
            bottom.add(result.get(i));
        }
        return bottom;
    }

    @Override
    public DateColumn difference(Selection rows) {
        throw new UnsupportedOperationException("DateTimeColumn.difference() currently not supported");
    }

    @Override
    public int countMissing(Selection rows) {
        int count = 0;
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            if (isMissing(iterator.nextInt())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Selection isEqualTo(LocalDate value, Selection rowSelection) {
        // The date is packed the same way stored values are, so a match means equal longs.
        long packed = localDateToLong(value);
        return select(LongColumnImpl.isEqualTo, packed, rowSelection);
    }

    @Override
    public Selection isEqualTo(DateColumn other, Selection selection) {

        Selection results = new BitmapBackedSelection();
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int i = iterator.nextInt();
            // Iteration ends at the first selected index the other column lacks, and any later
            // indices are not checked.
            if (i >= other.data().size()) {
                break;
            }
            // Compares the raw backing arrays, so two missing rows count as equal here because
            // both hold the sentinel.
            if (data.elements()[i] == (other.data().elements())[i]) {
                results.add(i);
            }
        }
        return results;
    }

    @Override
    public Selection isMissing(Selection rows) {
        return select(isMissing, rows);
    }

    @Override
    public Selection select(LongPredicate predicate, final Selection rows) {
        // Tests the stored value at each selected row and collects matching indices into a new
        // bitmap selection.
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            final int idx = iterator.nextInt();
            long next = data.getLong(idx);
            if (predicate.test(next)) {
                result.add(idx);
            }
        }
        return result;
    }

    @Override
    public Selection select(LongBiPredicate predicate, long value, final Selection rows) {
        Selection result = new BitmapBackedSelection();
        IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            final int idx = iterator.nextInt();
            long next = data.getLong(idx);
            // The stored value is the first argument and the given value the second, the order the
            // static predicates below expect.
            if (predicate.test(next, value)) {
                result.add(idx);
            }
        }
        return result;
    }

    @Override
    public IntComparator rowComparator() {
        return comparator;
    }

    @Override
    public int compare(int row1, Column otherColumn, int otherRow) {
        // Applies this column's missing rule to the other column's getLong value as well.
        return compare(getLong(row1), otherColumn.getLong(otherRow));
    }

    private int compare(long v1, long v2) {
        // Equal values, including two missing ones, compare as 0; otherwise a missing value sorts
        // before any date.
        if (v1 == v2) {
            return 0;
        } else if (isMissingValue(v1)) {
            return -1;
        } else if (isMissingValue(v2)) {
            return 1;
        } else {
            return Long.compare(v1, v2);
        }
    }

    @Override
    public String print() {
        StringBuilder builder = new StringBuilder();
        // The title is followed by one date string per line for every stored row, missing rows
        // included.
        builder.append(title());
        Iterator iterator = data.iterator();
        while (iterator.hasNext()) {
            long next = (long) iterator.next();
            builder.append(String.valueOf(toDateString(next)));
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "LocalDate column: " + name();
    }

    @Override
    public Iterator<LocalDate> iterator(final Selection selection) {
        // Each next() reads the backing list at that moment, so changes made during iteration are
        // seen.
        return new Iterator<LocalDate>() {

            IntIterator iterator = selection.iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public LocalDate next() {
                return longToLocalDate(data.getLong(iterator.nextInt()));
            }
        };
    }

    static String dateColumnName(Column column, int value, TemporalUnit unit) {
        // With ChronoUnit.DAYS and value 3 on a column named start, this gives "start: 3 Days(s)";
        // the unit text is whatever its toString returns.
        return column.name() + ": " + value + " " + unit.toString() + "(s)";
    }

    public static long localDateToLong(LocalDate value) {
        // java.sql.Date.valueOf places the date at midnight in the JVM default time zone, so the
        // stored number depends on that zone.
        return java.sql.Date.valueOf(value).getTime();
    }

    public static String toDateString(long value) {
        // LocalDate.toString formats as ISO yyyy-MM-dd.
        return longToLocalDate(value).toString();
    }

    public static LocalDate longToLocalDate(long value) {
        // Converts back in the same default time zone, and any time-of-day part is dropped.
        return new java.sql.Date(value).toLocalDate();
    }

    /**
     * Parses the String argument as a local date
     *
     * @param value a String representing a data
     */
    public long convert(String value) {
        // Empty strings, any TypeUtils missing indicator and the literal "-1" all become the
        // missing sentinel.
        if (TypeUtils.isNullOrEmpty(value) ||
                TypeUtils.MISSING_INDICATORS.contains(value) ||
                value.equals("-1")) {
            return (Long) ColumnType.LOCAL_DATE.getMissingValue();
        }
        LocalDate date;
        String paddedValue = value;
        // Strings shorter than four characters are right-padded with zeros before parsing; for
        // example, "12" becomes "1200".
        while (paddedValue.length() < 4) {
            paddedValue += "0";
        }
        if (selectedFormatter == null) {
            // The pattern is picked once by TypeUtils from the first string that reaches this
            // point.
            selectedFormatter = TypeUtils.getDateFormatter(paddedValue).withLocale(locale);
        }
        try {
            date = LocalDate.parse(paddedValue, selectedFormatter);
        } catch (DateTimeParseException e) {
            // On failure the fallback formatter replaces the cached one for all later calls; if it
            // also fails, the DateTimeParseException propagates.
            selectedFormatter = TypeUtils.DATE_FORMATTER.withLocale(locale);
            date = LocalDate.parse(paddedValue, selectedFormatter);
        }
        return localDateToLong(date);
    }

    public long convert(Object objectValue) {
        // A null reference takes the same path as strings.
        if (objectValue == null || objectValue instanceof String) {
            return convert((String) objectValue);
        } else if (objectValue instanceof Number) {
            // Numbers are taken as already-encoded stored longs; longValue drops any fractional
            // part.
            return ((Number) objectValue).longValue();
        } else if (objectValue instanceof Date) {
            return ((Date) objectValue).getTime();
        } else if (objectValue instanceof LocalDate) {
            return localDateToLong((LocalDate) objectValue);
        }
        // Any other type is rejected.
        throw new IllegalArgumentException(
                "Attempting to convert non-boolean value " + objectValue + " to Date");
    }

    @Override
    public DateColumn wrap(Selection selection) {
        // Returns a view that forwards to this column, using the given selection for calls that
        // take no selection.
        return new DateColumnWrapper(this, selection);
    }

    /**
     * Predicates over stored longs for use with select; the comparisons are numeric, so the
     * missing sentinel takes part in range tests like any other value.
     */
    public static LongPredicate isMissing = i -> i == DateColumnImpl.MISSING_VALUE;
    public static LongPredicate isNotMissing = i -> i != DateColumnImpl.MISSING_VALUE;
    public static LongBiPredicate isGreaterThan = (valueToTest, valueToCompareAgainst) -> (valueToTest > valueToCompareAgainst);
    public static LongBiPredicate isGreaterThanOrEqualTo = (valueToTest, valueToCompareAgainst) -> (valueToTest >= valueToCompareAgainst);
    public static LongBiPredicate isLessThan = (valueToTest, valueToCompareAgainst) -> (valueToTest < valueToCompareAgainst);
    public static LongBiPredicate isLessThanOrEqualTo = (valueToTest, valueToCompareAgainst) -> (valueToTest <= valueToCompareAgainst);
    public static LongBiPredicate isEqualTo = (valueToTest, valueToCompareAgainst) -> (valueToTest == valueToCompareAgainst);
}
