package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.utils.Selection;

import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A column that stores dates as long values
 */
public interface DateColumn extends Column {

    static DateColumn create(String name) {
        return new DateColumnImpl(name);
    }

    static DateColumn create(String name, Locale locale) {
        return new DateColumnImpl(name, locale);
    }

    static DateColumn create(String name, int initialSize) {
        return new DateColumnImpl(name, initialSize);
    }

    static DateColumn create(String name, List<LocalDate> data) {
        return new DateColumnImpl(name, data);
    }

    static DateColumn create(ColumnMetadata metadata) {
        return new DateColumnImpl(metadata);
    }

    static DateColumn create(ColumnMetadata metadata, Locale locale) {
        return new DateColumnImpl(metadata, locale);
    }

    /**
     * The value must use the same millisecond encoding that localDateToLong produces.
     */
    void set(int row, long value);

    void set(int row, LocalDate value);

    void set(int row, Date value);

    void append(LocalDate value);

    void append(Date value);

    void append(long value);

    void assignWithValue(LocalDate value);

    void assignWithValue(Date value);

    void assignWithValue(long value);

    void fillWithValue(LocalDate value, int size);

    void fillWithValue(Date value, int size);

    void fillWithValue(long value, int size);

    void set(LocalDate value, Selection selection);

    /**
     * Returns the underlying data of this column
     */
    LongArrayList data();

    /**
     * Returns the first value in this column
     */
    default long firstElement() {
        // Default methods fill in getSelection(), so on a wrapped column they act only on the
        // wrapped rows.
        return firstElement(getSelection());
    }

    long firstElement(Selection selection);

    /**
     * Returns the element at the given index
     */
    java.sql.Date get(int index);

    /**
     * Returns the contents of this column as a list of dates
     */
    List<LocalDate> asList();

    /**
     * Returns the earliest value in this column
     */
    default long min() {
        return min(getSelection());
    }

    long min(Selection selection);

    /**
     * Returns the latest value in this column
     */
    default long max() {
        return max(getSelection());
    }

    /**
     * Returns the latest value in this column
     */
    long max(Selection selection);

    @Override
    DateColumn emptyCopy();

    @Override
    DateColumn emptyCopy(int rowSize);

    @Override
    DateColumn copy();

    default LongArrayList top(int n) {
        return top(n, getSelection());
    }

    LongArrayList top(int n, Selection selection);

    default LongArrayList bottom(int n) {
        return bottom(n, getSelection());
    }

    LongArrayList bottom(int n, Selection selection);


    /**
     * Returns a selection containing all the rows with values in this column that are equal to the given value
     */
    default Selection isEqualTo(LocalDate value) {
        return isEqualTo(value, getSelection());
    }

    Selection isEqualTo(LocalDate value, Selection selection);

    /**
     * Returns a selection containing all the rows with values in this column that are equal to the value in the given column
     */
     default Selection isEqualTo(DateColumn f) {
        return isEqualTo(f, getSelection());
    }

    Selection isEqualTo(DateColumn f, Selection selection);

    default Selection select(LongPredicate predicate) {
        return select(predicate, getSelection());
    }

    Selection select(LongPredicate predicate, Selection selection);

    default Selection select(LongBiPredicate predicate, long value) {
        return select(predicate, value, getSelection());
    }

    Selection select(LongBiPredicate predicate, long value, Selection selection);

    /**
     * Returns an Iterator over elements in this Column
     */
    default Iterator<LocalDate> iterator() {
        return iterator(getSelection());
    }

    /**
     * Returns an Iterator over elements in this Column
     */
    Iterator<LocalDate> iterator(Selection selection);

    /**
     * Converts the date to its millisecond representation
     *
     * @param value a local date
     * @return a long representing the date
     */
    static long localDateToLong(LocalDate value) {
        // java.sql.Date.valueOf takes midnight in the JVM's default time zone, so the stored long
        // depends on that zone. A null value throws NullPointerException.
        return java.sql.Date.valueOf(value).getTime();
    }

    /**
     * Returns a string representation of the date provided as the first argument
     */
    static String toDateString(long value) {
        // LocalDate.toString gives ISO-8601 yyyy-MM-dd text.
        return longToLocalDate(value).toString();
    }

    /**
     * Returns a date representation of the number provided as the first argument.
     *
     * @param value a long representing a date
     * @return a local date
     */
    static LocalDate longToLocalDate(long value) {
        // Also reads the long in the default time zone. A round trip through localDateToLong
        // returns the same date only when the zone is unchanged between the two calls.
        return new java.sql.Date(value).toLocalDate();
    }
}
