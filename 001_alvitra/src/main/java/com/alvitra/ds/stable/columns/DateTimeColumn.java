package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.utils.Selection;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * A column that stores date-times as long milliseconds since the epoch.
 */
public interface DateTimeColumn extends Column {

    static DateTimeColumn create(String name) {
        return new DateTimeColumnImpl(name);
    }

    static DateTimeColumn create(String name, int initialSize) {
        return new DateTimeColumnImpl(name, initialSize);
    }

    static DateTimeColumn create(ColumnMetadata metadata) {
        return new DateTimeColumnImpl(metadata);
    }

    /**
     * The value must use the millisecond encoding that localDateTimeToLong produces.
     */
    void set(int row, long value);

    void set(int row, LocalDateTime value);

    void set(int row, Timestamp value);

    void append(long value);

    void append(LocalDateTime value);

    void append(Timestamp value);

    void assignWithValue(long value);

    void assignWithValue(LocalDateTime value);

    void assignWithValue(Timestamp value);

    void fillWithValue(long value, int size);

    void fillWithValue(LocalDateTime value, int size);

    void fillWithValue(Timestamp value, int size);

    /**
     * Returns the live storage, so writes to it bypass the change notifications.
     */
    LongArrayList data();

    /**
     * Returns the value, or null for a missing row.
     */
    Timestamp get(int row);

    @Override
    DateTimeColumn emptyCopy();

    @Override
    DateTimeColumn emptyCopy(int rowSize);

    @Override
    DateTimeColumn copy();

    default Selection isEqualTo(LocalDateTime value) {
        return isEqualTo(value, getSelection());
    }

    Selection isEqualTo(LocalDateTime value, Selection selection);

    default Selection select(LongPredicate predicate) {
        return select(predicate, getSelection());
    }

    Selection select(LongPredicate predicate, Selection selection);

    default Selection select(LongBiPredicate predicate, long value) {
        return select(predicate, value, getSelection());
    }

    Selection select(LongBiPredicate predicate, long value, Selection selection);

    /**
     * Timestamp.valueOf reads the date-time in the JVM's default time zone, so the stored long
     * depends on that zone.
     */
    static long localDateTimeToLong(LocalDateTime value) {
        return Timestamp.valueOf(value).getTime();
    }

    static LocalDateTime longToLocalDateTime(long value) {
        return new Timestamp(value).toLocalDateTime();
    }
}
