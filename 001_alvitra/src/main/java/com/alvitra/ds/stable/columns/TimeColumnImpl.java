/*
 * Implements TimeColumn by keeping each time as a long count of milliseconds since midnight in one
 * LongArrayList. Inputs become that long on the way in: LocalTime values and parsed strings
 * through localTimeToLong, numbers as they are. Append, set, remove, clear and sort paths follow
 * each change with an AbstractColumn notification (onDataAppended, onDataChanged, onDataRemoved,
 * onDataCleared, onDataFullyUpdated). Reads and filters walk a Selection of row indices and return
 * raw longs, new columns, new Selections, or values decoded back to LocalTime. A single
 * MISSING_VALUE sentinel marks missing rows; min and max skip it, and compare orders it first.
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
import java.sql.Time;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TimeColumnImpl extends AbstractColumn implements TimeColumn {

	/**
	 * Sentinel read from ColumnType.LOCAL_TIME; a stored long equal to it counts as missing in
	 * isMissing, min, max, compare and the isMissing predicates.
	 */
	public static final long MISSING_VALUE = (Long) ColumnType.LOCAL_TIME.getMissingValue();
	private static final int DEFAULT_ARRAY_SIZE = 128;
	/**
	 * Each row serialises as one 8-byte long, matching asBytes.
	 */
	private static final int BYTE_SIZE = Long.BYTES;
	/**
	 * Backing store of encoded times; data.size() is the row count that dataSize reports, and the
	 * sort methods work directly on its internal array.
	 */
	private LongArrayList data;

	/**
	 * Row comparator for sorting: both overloads look up the two rows' stored longs and order them
	 * with compare(long, long), so missing rows come first.
	 */
	private final IntComparator comparator = new IntComparator() {

		@Override
		public int compare(Integer i1, Integer i2) {
			return compare(i1.intValue(), i2.intValue());
		}

		@Override
		public int compare(int i1, int i2) {
			return TimeColumnImpl.this.compare(getLongInternal(i1), getLongInternal(i2));
		}
	};
	/**
	 * Cached by convert(String): chosen from the first string parsed, replaced by
	 * TypeUtils.TIME_FORMATTER after a parse failure, and then kept for later calls on this
	 * column.
	 */
	private DateTimeFormatter selectedFormatter;

	public TimeColumnImpl(String name) {
		this(name, new LongArrayList(DEFAULT_ARRAY_SIZE));
	}

	public TimeColumnImpl(String name, int initialSize) {
		this(name, new LongArrayList(initialSize));
	}

	/**
	 * Appends each element through append(LocalTime), so every element fires onDataAppended and a
	 * null element fails inside localTimeToLong.
	 */
	public TimeColumnImpl(String name, List<LocalTime> data) {
		this(name);
		for (LocalTime time : data) {
			append(time);
		}
	}

	private TimeColumnImpl(String name, LongArrayList data) {
		super(name);
		this.data = data;
	}

    /**
     * Metadata-built columns start with a fixed capacity of 128, the same figure as
     * DEFAULT_ARRAY_SIZE.
     */
    public TimeColumnImpl(ColumnMetadata metadata) {
        super(metadata);
        this.data = new LongArrayList(128);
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
		return ColumnType.LOCAL_TIME;
	}

	/**
	 * Builds a two-column table of measure names and values; Earliest and Latest are the raw long
	 * results of min() and max(), printed as numbers rather than formatted times.
	 */
	@Override
	public SnapshotTable summary() {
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
	 * Shared append path for stored values: adds the value, then reports the new last index, so
	 * appending to a 3-row column reports index 3.
	 */
	private void appendInternal(long value) {
		data.add(value);
		onDataAppended(data.size() - 1);
	}

	@Override
	public void set(int i, long longValue) {
		data.set(i, longValue);
        onDataChanged(i);
	}

    @Override
    public void set(int i, LocalTime timeValue) {
        set(i, localTimeToLong(timeValue));
    }

    /**
     * Time.toLocalTime keeps only hours, minutes and seconds, so the stored value is whole seconds
     * times 1000: 10:15:30 gives 36930 * 1000 = 36,930,000. The int product fits because the
     * largest is 86,399,000.
     */
    @Override
    public void set(int i, Time timeValue) {
        set(i, (int) timeValue.toLocalTime().toSecondOfDay() * 1000);
    }

    /**
     * An empty column is left as it is; after the removal dataSize() equals the removed row's
     * index, and that is what onDataRemoved receives.
     */
    @Override
    public void removeLast() {
        if (dataSize() == 0) {
            return;
        }
        data.removeByIndex(dataSize() - 1);
        onDataRemoved(dataSize());
    }

    /**
     * Copies one row's value over another without any notification; the source row keeps its
     * value.
     */
    @Override
    protected void moveInternal(int from, int to) {
        data.set(to, data.getLong(from));
    }

    /**
     * Drops rows from the end until size rows remain; a size at or above the current count removes
     * nothing.
     */
    @Override
    protected void setSize(int size) {
        int toRemove = data.size() - size;
        while(toRemove > 0) {
            data.removeByIndex(data.size() - 1);
            toRemove--;
        }
    }

	@Override
	public void append(LocalTime value) {
		appendInternal(localTimeToLong(value));
	}

    @Override
	public void append(long value) {
		appendInternal(value);
	}

	@Override
	public void append(Time value) {
		appendInternal((int) value.toLocalTime().toSecondOfDay() * 1000);
	}

    /**
     * Reads the source column's long directly, so its value is stored with no conversion; a
     * missing source row appends this column's own sentinel instead.
     */
    @Override
	public void append(Column column, int row) {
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
	public void assignWithValue(LocalTime value) {
		assignWithValue(localTimeToLong(value));
	}

    @Override
	public void assignWithValue(Time value) {
		assignWithValue((int) value.toLocalTime().toSecondOfDay() * 1000L);
	}

    @Override
	public void assignWithValue(Object value) {
		assignWithValue(convert(value));
	}

    @Override
	public void fillWithValue(Object value, int rowNumber) {
		fillWithValue(convert(value), rowNumber);
	}

    /**
     * Overwrites each existing row through set, so every row gets its own onDataChanged; no rows
     * are added.
     */
    @Override
	public void assignWithValue(long value) {
		for (int i = 0; i < size(); i++) {
			set(i, value);
		}
	}

    @Override
	public void fillWithValue(LocalTime value, int rowNumber) {
		fillWithValue(localTimeToLong(value), rowNumber);
	}

    @Override
	public void fillWithValue(Time value, int rowNumber) {
		fillWithValue((int) value.toLocalTime().toSecondOfDay() * 1000L, rowNumber);
	}

    /**
     * Appends rowNumber copies after the existing rows instead of overwriting them; zero or a
     * negative count appends nothing.
     */
    @Override
	public void fillWithValue(long value, int rowNumber) {
		for (int i = 0; i < rowNumber; i++) {
			append(value);
		}
	}

	@Override
    public void clear() {
		data.clear();
        onDataCleared();
	}

	/**
	 * Sorts only the live prefix of the backing array in place, up to data.size(). Missing rows
	 * sort by the sentinel's numeric value, not by compare.
	 */
	@Override
    public void sortAscending() {
        long[] elements = data.elements();
        Arrays.sort(elements, 0, data.size());
        onDataFullyUpdated();
	}

	/**
	 * Sorts ascending, then reverses by swapping mirrored pairs: for 5 rows it swaps 0 with 4 and
	 * 1 with 3 and leaves 2 in place.
	 */
	@Override
    public void sortDescending() {
        final int length = data.size();
        long[] elements = data.elements();
        Arrays.sort(elements, 0, length);

        for (int i = 0; i < length / 2; i++) {
            // swap
            long temp = elements[i];
            elements[i] = elements[length - i - 1];
            elements[length - i - 1] = temp;
        }
        onDataFullyUpdated();
	}

	/**
	 * Sets each selected row on its own, converting newValue again for every row.
	 */
	@Override
    public void set(final LocalTime newValue, Selection rows) {
		for (int row : rows) {
			set(row, newValue);
        }
	}

	@Override
	public void appendObject(Object value) {
		appendInternal(convert(value));
	}

    @Override
    public void trimToSize() {
        data.trimToSize();
    }

    /**
     * Object and String setters both go through convert, so they follow the same parsing and
     * missing-indicator rules as appendObject.
     */
    @Override
	public void setObject(int row, Object value) {
        set(row, convert(value));
	}

    @Override
	public void setString(int row, String value) {
        set(row, convert(value));
	}

    /**
     * Only the long-valued setter is supported; the int, short, float, double and boolean setters
     * throw UnsupportedOperationException.
     */
    @Override
	public void setInt(int row, int value) {
		throw new UnsupportedOperationException("Time.setInt");
	}

    @Override
	public void setShort(int row, short value) {
		throw new UnsupportedOperationException("Time.setShort");
	}

    @Override
	public void setLong(int row, long value) {
        set(row, value);
	}

    @Override
	public void setFloat(int row, float value) {
		throw new UnsupportedOperationException("Time.setFloat");
	}

    @Override
	public void setDouble(int row, double value) {
		throw new UnsupportedOperationException("Time.setDouble");
	}

    @Override
	public void setBoolean(int row, boolean value) {
		throw new UnsupportedOperationException("Time.setBoolean");
	}

	/**
	 * Requires exactly the same ColumnType, then casts to TimeColumn and copies the raw longs with
	 * no missing check, so the source values are kept unchanged.
	 */
	@Override
	public void append(Column column) {
		if (column.type() != this.type()) {
			throw new IllegalArgumentException();
        }
		TimeColumn longColumn = (TimeColumn) column;
		for (int i = 0; i < longColumn.size(); i++) {
			appendInternal(longColumn.getLong(i));
		}
	}

	@Override
	public LongArrayList data() {
		return data;
	}

	/**
	 * Decodes the stored long through toTimeString, with no missing check.
	 */
	@Override
	public String getString(int row) {
		return toTimeString(getLongInternal(row));
	}

    @Override
    public Object getObject(int row) {
    	return get(row);
	}

    /**
     * Only getLong, getString and getObject read values; the other primitive getters throw.
     */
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
		return isMissingValue(getLong(row));
	}

	/**
	 * Scans the selected rows and ignores missing ones; if none are left, the Long.MAX_VALUE start
	 * value is replaced by MISSING_VALUE, so an empty or all-missing selection yields the
	 * sentinel.
	 */
	@Override
	public long min(Selection rows) {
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

	/**
	 * Same scan for the maximum, starting at -1 because times encoded by localTimeToLong are at
	 * least 0; a result still at -1 means nothing was found and becomes MISSING_VALUE.
	 */
	@Override
	public long max(Selection rows) {
		long max = -1;
		IntIterator iterator = rows.iterator();

		while (iterator.hasNext()) {
			long next = getLong(iterator.nextInt());
			if (!isMissingValue(next) && next > max) {
				max = next;
            }
		}
		if (max == -1) {
			max = MISSING_VALUE;
        }
		return max;
	}

	/**
	 * Returns the first selected row's raw value whether missing or not; an empty selection gives
	 * MISSING_VALUE.
	 */
	@Override
    public long firstElement(Selection rows) {
        IntIterator iterator = rows.iterator();
        if (iterator.hasNext()) {
            return getLongInternal(iterator.nextInt());
        }
        return MISSING_VALUE;
	}

    /**
     * Missing rows become null; any other stored long is passed to the java.sql.Time constructor,
     * which reads it as milliseconds since the epoch.
     */
    @Override
    public Time get(int index) {
        if (isMissing(index)) {
            return null;
        }
        return new Time(getLongInternal(index));
    }

	/**
	 * True when the column holds no data or the selection is empty, even if the other one is not.
	 */
	@Override
	public boolean isEmpty(Selection rows) {
        return data.isEmpty() || rows.isEmpty();
	}

	private long getLongInternal(int index) {
		return data.getLong(index);
	}

	private boolean isMissingValue(long x) {
		return x == MISSING_VALUE;
	}

	public long getMissingValue() {
		return MISSING_VALUE;
	}

	/**
	 * Searches the raw store for the encoded value, so a LocalTime matches only to the
	 * millisecond.
	 */
	@Override
	public boolean contains(LocalTime localTime) {
        long time = localTimeToLong(localTime);
		return data().contains(time);
	}

	@Override
	public int byteSize() {
		return BYTE_SIZE;
    }

    /**
     * ByteBuffer writes big-endian, so each row becomes 8 bytes with the most significant byte
     * first.
     */
    @Override
    public byte[] asBytes(int rowNumber) {
        return ByteBuffer.allocate(Long.BYTES).putLong(getLongInternal(rowNumber)).array();
    }

    /**
     * Decodes each row of getSelection() through the iterator into a list presized to size().
     */
    @Override
    public List<LocalTime> asList() {
        List<LocalTime> times = new ArrayList<>(size());
        Iterator<LocalTime> iter = this.iterator();
        while (iter.hasNext()) {
            times.add(iter.next());
        }
        return times;
    }

    /**
     * Copies the selected rows, in selection order, into a fresh empty copy, missing values
     * included.
     */
    @Override
    public TimeColumn select(Selection rows) {
        final IntIterator iterator = rows.iterator();
        TimeColumn result = emptyCopy();
        while (iterator.hasNext()) {
            result.append(getLong(iterator.nextInt()));
        }
        return result;
    }

    /**
     * Like select, but selected rows holding the sentinel are left out.
     */
    @Override
    public TimeColumn selectNoMissing(Selection rows) {
        final IntIterator iterator = rows.iterator();
        TimeColumn result = emptyCopy();

        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (!isMissing(row)) {
                result.append(getLong(row));
            }
        }
        return result;
    }

    /**
     * The new column shares the name and comment but holds no rows; the sized variant below only
     * sets the initial capacity.
     */
    @Override
	public TimeColumn emptyCopy() {
		TimeColumn column = TimeColumn.create(name());
		column.setComment(comment());
        return column;
	}

	@Override
	public TimeColumn emptyCopy(int rowSize) {
		TimeColumn column = TimeColumn.create(name(), rowSize);
		column.setComment(comment());
        return column;
	}

	@Override
	public TimeColumn copy() {
		TimeColumn column = new TimeColumnImpl(name(), data);
		column.setComment(comment());
        return column;
	}

    /**
     * Same result as select, but the target column is presized to the selection count.
     */
    @Override
    public TimeColumn trimToSelection(Selection selection) {
        final TimeColumn column = emptyCopy(selection.size());
        final IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            column.append(getLong(iterator.nextInt()));
        }
        return column;
    }

	/**
	 * Collects the selected values into a temporary LongColumn, sorts it ascending and reads from
	 * the end. With 5 values and n = 2 the loop visits indices 4 and 3; the i >= 0 check stops it
	 * early when n exceeds the count.
	 */
	@Override
    public LongArrayList top(int n, Selection rows) {
        LongColumn result = LongColumn.create("tmp", rows.size());
        final IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            result.append(getLong(iterator.nextInt()));
        }
        result.sortAscending();
		LongArrayList top = new LongArrayList();
		for (int i = result.data().size() - 1; i >= result.data().size() - n && i >= 0; i--) {
            top.add(result.get(i));
        }
		return top;
	}

	/**
	 * Reads the sorted temporary column from the front and takes at most n values and at most its
	 * size.
	 */
	@Override
    public LongArrayList bottom(int n, Selection rows) {
        LongColumn result = LongColumn.create("tmp", rows.size());
        final IntIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            result.append(getLong(iterator.nextInt()));
        }
        result.sortAscending();
		LongArrayList bottom = new LongArrayList();
		for (int i = 0; i < n && i < result.data().size(); i++) {
            bottom.add(result.get(i));
        }
		return bottom;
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

	/**
	 * Encodes value once, then filters with the shared equality predicate over the raw longs.
	 */
	@Override
	public Selection isEqualTo(LocalTime value, Selection selection) {
		long packed = localTimeToLong(value);
		return select(LongColumnImpl.isEqualTo, packed, selection);
	}

    /**
     * Compares the stored longs at the same row index in both columns; iteration stops at the
     * first selected row at or beyond the other column's size, and rows after it are never
     * reported.
     */
    @Override
    public Selection isEqualTo(TimeColumnImpl value, Selection selection) {
        Selection results = new BitmapBackedSelection();
    	final IntIterator iterator = selection.iterator();
    	while (iterator.hasNext()) {
            int i = iterator.nextInt();
            if (i >= value.data.size()) {
                break;
            }
            if (data.elements()[i] == value.data.elements()[i]) {
                results.add(i);
            }
    	}
        return results;
    }

	@Override
	public Selection isMissing(Selection selection) {
		return select(TimeColumnImpl.isMissing, selection);
	}

	@Override
	public Selection isNotMissing(Selection selection) {
		return select(TimeColumnImpl.isNotMissing, selection);
	}

	/**
	 * Tests each selected row's raw stored long and adds the row index to a new bitmap Selection
	 * when the predicate passes.
	 */
	@Override
    public Selection select(LongPredicate predicate, Selection selection) {
        Selection result = new BitmapBackedSelection();
        // Note: We can use primitive iterator here, because nextInt/nextLong is used below.
        final IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int idx = iterator.nextInt();
            long next = data.getLong(idx);
            if (predicate.test(next)) {
                result.add(idx);
            }
        }
        return result;
	}

    /**
     * The predicate receives the row's value first and value second, so isGreaterThan with value
     * 1000 keeps rows whose stored long is above 1000.
     */
    @Override
    public Selection select(LongBiPredicate predicate, long value, Selection selection) {
        Selection result = new BitmapBackedSelection();
        // Note: We can use primitive iterator here, because nextInt/nextLong is used below.
        final IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int idx = iterator.nextInt();
            long next = data.getLong(idx);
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

	/**
	 * Compares this row with another column's row by their longs, so column2 has to support
	 * getLong.
	 */
	@Override
	public int compare(int row1, Column column2, int row2) {
		return compare(getLong(row1), column2.getLong(row2));
	}

	/**
	 * Equal values return 0 first, so two missing rows tie; otherwise a missing side sorts before
	 * any other value, and the rest are ordered numerically.
	 */
	private int compare(long v1, long v2) {
        if (v1 == v2) {
            return 0;
        }
		if (isMissingValue(v1)) {
			return -1;
        }
		if (isMissingValue(v2)) {
			return 1;
        }
		return Long.compare(v1, v2);
	}

	/**
	 * Returns a String representation of this column
	 */
	@Override
	public String print() {
		// Starts with title() and adds one decoded time per line for every stored row, ignoring
		// any selection.
		StringBuilder builder = new StringBuilder();
		builder.append(title());
		Iterator iterator = data.iterator();
		while (iterator.hasNext()) {
			long next = (Long) iterator.next();
			builder.append(String.valueOf(toTimeString(next)));
			builder.append('\n');
        }
		return builder.toString();
	}

	@Override
	public String toString() {
		return "LocalTime column: " + name();
	}

	/**
	 * Returns a lazy iterator that decodes a selected row's long to LocalTime only when next is
	 * called.
	 */
	@Override
	public Iterator<LocalTime> iterator(Selection rows) {
		return new Iterator<LocalTime>() {
			private IntIterator iterator = rows.iterator();

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public LocalTime next() {
				return longToLocalTime(data.getLong(iterator.nextInt()));
			}
		};
	}

	/**
	 * Empty strings, TypeUtils missing indicators and "-1" become the missing sentinel before any
	 * parsing.
	 */
	public long convert(String s) {
		if (TypeUtils.isNullOrEmpty(s) || TypeUtils.MISSING_INDICATORS.contains(s) || s.equals("-1")) {
			return (Long) ColumnType.LOCAL_TIME.getMissingValue();
        }
        // Right-pads with zeros to four characters, so "930" becomes "9300".
        while (s.length() < 4) {
            // make sure the time string is in HHMM format
            s = s + "0";
        }
        if (selectedFormatter == null) {
            selectedFormatter = TypeUtils.getTimeFormatter(s);
        }
        LocalTime time;
        // If the cached formatter fails, TIME_FORMATTER becomes the cached one and parsing is
        // retried once; a second failure throws DateTimeParseException.
        try {
            time = LocalTime.parse(s, selectedFormatter);
        } catch (DateTimeParseException e) {
            // switch to default formatter
            selectedFormatter = TypeUtils.TIME_FORMATTER;
            time = LocalTime.parse(s, selectedFormatter);
        }
        return localTimeToLong(time);
	}

	/**
	 * Null and strings go through convert(String); numbers keep their long value unchanged; Time
	 * yields getTime(); LocalTime is encoded; any other type throws IllegalArgumentException.
	 */
	public long convert(Object o) {
		if (o == null || o instanceof String) {
			return convert((String) o);
		} else if (o instanceof Number) {
			return ((Number) o).longValue();
        } else if (o instanceof Time) {
            return ((Time) o).getTime();
        } else if (o instanceof LocalTime) {
            return localTimeToLong((LocalTime) o);
        }
        throw new IllegalArgumentException("Attempting to convert non-boolean value " + o + " to Time");
	}

    /**
     * Encodes as milliseconds since midnight and drops sub-millisecond nanos: 01:02:03.456 gives
     * 3723 * 1000 + 456 = 3,723,456.
     */
    public static long localTimeToLong(LocalTime value) {
        return value.toSecondOfDay() * 1000 + value.getNano() / 1_000_000;
    }

    public static String toTimeString(long value) {
        return longToLocalTime(value).toString();
    }

    /**
     * Inverse of localTimeToLong: 3,723,456 splits into 3723 seconds and 456 ms, giving
     * 01:02:03.456. LocalTime.ofSecondOfDay throws for a second count outside one day.
     */
    public static LocalTime longToLocalTime(long value) {
        return LocalTime.ofSecondOfDay(value / 1000).plusNanos((value % 1000) * 1_000_000);
    }

    @Override
    public TimeColumn wrap(Selection selection) {
        return new TimeColumnWrapper(this, selection);
    }

	/**
	 * Predicates over raw stored longs, for use with the select overloads; each bi-predicate tests
	 * its first argument against its second.
	 */
	public static LongPredicate isMissing = value -> value == MISSING_VALUE;

	public static LongPredicate isNotMissing = value -> value != MISSING_VALUE;

	public static LongBiPredicate isGreaterThan = (valueToTest, valueToCompareAgainst) -> valueToTest > valueToCompareAgainst;

	public static LongBiPredicate isGreaterThanOrEqualTo = (valueToTest, valueToCompareAgainst) -> valueToTest >= valueToCompareAgainst;

	public static LongBiPredicate isLessThan = (valueToTest, valueToCompareAgainst) -> valueToTest < valueToCompareAgainst;

	public static LongBiPredicate isLessThanOrEqualTo = (valueToTest, valueToCompareAgainst) -> valueToTest <= valueToCompareAgainst;

	public static LongBiPredicate isEqualTo = (valueToTest, valueToCompareAgainst) -> valueToTest == valueToCompareAgainst;

}
