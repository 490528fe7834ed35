/*
 * Declares the long-valued column contract: static factories that build LongColumnImpl, typed
 * append, set and read methods, and filters that turn a predicate into a Selection of matching row
 * numbers. A filter called without a Selection passes getSelection() to its two-argument form, so
 * only the rows the column currently shows are tested. The named comparisons all hand the shared
 * LongColumnImpl predicates to that form, and those predicates reject a missing row before
 * comparing.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.LongBiPredicate;
import com.alvitra.ds.stable.filtering.LongPredicate;
import com.alvitra.ds.stable.lists.LongArrayList;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.Selection;

/**
 * Column of long values. The comparison filters skip missing rows.
 */
public interface LongColumn extends Column {

    /**
     * Storage is presized to the implementation's default of 128 values; the new column still
     * holds no rows.
     */
    static LongColumn create(String name) {
        return new LongColumnImpl(name);
    }

    /**
     * initialSize only presizes the storage; the column starts with no rows.
     */
    static LongColumn create(String name, int initialSize) {
        return new LongColumnImpl(name, initialSize);
    }

    /**
     * Storage is presized from the metadata's size, but no rows are added.
     */
    static LongColumn create(ColumnMetadata metadata) {
        return new LongColumnImpl(metadata);
    }

    void append(long value);

    void set(int row, long value);

    void assignWithValue(long value);

    void fillWithValue(long value, int size);

    /**
     * Returns the stored value; a missing row holds LongColumnImpl.MISSING_VALUE.
     */
    long get(int row);

    /**
     * Returns the live storage, so writes to it bypass the change notifications.
     */
    LongArrayList data();

    @Override
    LongColumn emptyCopy();

    @Override
    LongColumn emptyCopy(int rowSize);

    @Override
    LongColumn copy();

    /**
     * Tests only the rows in getSelection(); the result holds the row numbers of the matches, not
     * their positions within the selection.
     */
    default Selection select(LongPredicate predicate) {
        return select(predicate, getSelection());
    }

    Selection select(LongPredicate predicate, Selection selection);

    /**
     * value becomes the predicate's second argument, after the stored value; e.g. isGreaterThan
     * with 5 keeps rows whose stored value exceeds 5.
     */
    default Selection select(LongBiPredicate predicate, long value) {
        return select(predicate, value, getSelection());
    }

    Selection select(LongBiPredicate predicate, long value, Selection selection);

    /**
     * Passing the missing value itself matches nothing, because the shared predicate rejects
     * missing rows before testing equality.
     */
    @RPLMethod(description = "Filters rows equal to the value.")
    @IsMethod
    default Selection isEqualTo(long value) {
        return select(LongColumnImpl.isEqualTo, value);
    }

    /**
     * Missing rows are excluded here too, so isNotEqualTo(3) over 3, 4 and a missing row keeps
     * only the row holding 4.
     */
    @RPLMethod(description = "Filters rows not equal to the value.")
    @IsMethod
    default Selection isNotEqualTo(long value) {
        return select(LongColumnImpl.isNotEqualTo, value);
    }

    @RPLMethod(description = "Filters rows greater than the value.")
    @IsMethod
    default Selection isGreaterThan(long value) {
        return select(LongColumnImpl.isGreaterThan, value);
    }

    @RPLMethod(description = "Filters rows greater than or equal to the value.")
    @IsMethod
    default Selection isGreaterThanOrEqualTo(long value) {
        return select(LongColumnImpl.isGreaterThanOrEqualTo, value);
    }

    @RPLMethod(description = "Filters rows less than the value.")
    @IsMethod
    default Selection isLessThan(long value) {
        return select(LongColumnImpl.isLessThan, value);
    }

    @RPLMethod(description = "Filters rows less than or equal to the value.")
    @IsMethod
    default Selection isLessThanOrEqualTo(long value) {
        return select(LongColumnImpl.isLessThanOrEqualTo, value);
    }
}
