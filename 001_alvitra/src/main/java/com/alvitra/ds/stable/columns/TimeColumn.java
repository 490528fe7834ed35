/*
 * Declares typed operations on a column of times backed by long values: static factories that
 * build TimeColumnImpl, setters and appenders taking LocalTime, java.sql.Time or a raw long,
 * aggregates, copies and filters. Each default method without a Selection argument forwards to its
 * Selection overload with getSelection(), so implementations only supply the Selection forms.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.utils.Selection;

import java.sql.Time;
import java.time.LocalTime;
import java.util.Iterator;
import java.util.List;

/**
 * Type-safe access to a column in a {@link com.alvitra.ds.stable.table.SnapshotTable}
 */
public interface TimeColumn extends Column {
	static TimeColumn create(String name) {
		return new TimeColumnImpl(name);
	}

	static TimeColumn create(String name, int initialSize) {
		return new TimeColumnImpl(name, initialSize);
	}

	static TimeColumn create(String name, List<LocalTime> data) {
		return new TimeColumnImpl(name, data);
	}

	static TimeColumn create(ColumnMetadata metadata) {
        return new TimeColumnImpl(metadata);
	}

    void set(int i, long longValue);

    void set(int i, LocalTime timeValue);

    void set(int i, Time timeValue);

    void append(LocalTime value);

    void append(long value);

    void append(Time value);

	/**
	 * assignWithValue and fillWithValue each come in three forms, one per accepted input:
	 * LocalTime, java.sql.Time or the long as stored.
	 */
	void assignWithValue(LocalTime value);
	void assignWithValue(Time value);
	void assignWithValue(long value);

	void fillWithValue(LocalTime value, int size);
	void fillWithValue(Time value, int rowNumber);
	void fillWithValue(long value, int rowNumber);

	void set(LocalTime newValue, Selection rows);

	/**
	 * min, max and firstElement return the stored long, not a LocalTime, so callers decode the
	 * result themselves.
	 */
	default long min() {
		return min(getSelection());
	}

	long min(Selection rows);

	default long max() {
		return max(getSelection());
	}

	long max(Selection rows);

	default long firstElement() {
		return firstElement(getSelection());
	}

	long firstElement(Selection selection);

	LongArrayList data();

	Time get(int index);

	boolean contains(LocalTime value);

    List<LocalTime> asList();

	@Override
	TimeColumn select(Selection selection);

	@Override
	TimeColumn selectNoMissing(Selection selection);

    @Override
	TimeColumn emptyCopy();

    @Override
	TimeColumn emptyCopy(int rowSize);

    @Override
	TimeColumn copy();

	/**
	 * top and bottom return up to n stored values in a new LongArrayList, not row indices.
	 */
	default LongArrayList top(int n) {
		return top(n, getSelection());
	}

	LongArrayList top(int i, Selection rows);

	default LongArrayList bottom(int n) {
		return bottom(n, getSelection());
	}

	LongArrayList bottom(int i, Selection rows);

	default Selection isEqualTo(LocalTime value) {
		return isEqualTo(value, getSelection());
	}

	Selection isEqualTo(LocalTime value, Selection selection);

    /**
     * The parameter is the concrete TimeColumnImpl, so a caller holding only a TimeColumn must
     * cast before comparing two columns row by row.
     */
    default Selection isEqualTo(TimeColumnImpl value) {
		return isEqualTo(value, getSelection());
	}

    Selection isEqualTo(TimeColumnImpl value, Selection selection);

	/**
	 * Predicate filters return a Selection of the row indices whose stored long passes the test;
	 * the two-argument form passes value as the predicate's second argument.
	 */
	default Selection select(LongPredicate predicate) {
		return select(predicate, getSelection());
	}

	Selection select(LongPredicate predicate, Selection selection);


	default Selection select(LongBiPredicate predicate, long value) {
		return select(predicate, value, getSelection());
	}

	Selection select(LongBiPredicate predicate, long value, Selection selection);

	/**
	 * Yields LocalTime values over the rows of getSelection().
	 */
	default Iterator<LocalTime> iterator() {
		return iterator(getSelection());
	}

	Iterator<LocalTime> iterator(Selection selection);
}
