/*
 * Defines the short-valued column contract: static factories returning ShortColumnImpl, typed
 * append, set and read methods, and filters that turn a predicate into a Selection of matching row
 * numbers. A filter called without a Selection hands getSelection() to its two-argument form, so
 * only the currently shown rows are tested. The named comparisons all pass the shared
 * ShortColumnImpl predicates, which reject missing rows before any comparison takes place.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.ShortBiPredicate;
import com.alvitra.ds.stable.filtering.ShortPredicate;
import com.alvitra.ds.stable.lists.ShortArrayList;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.Selection;

/**
 * Column of short values. The comparison filters skip missing rows.
 */
public interface ShortColumn extends Column {

    /**
     * Storage is presized to the implementation default of 128 values; the column holds no rows
     * yet.
     */
    static ShortColumn create(String name) {
        return new ShortColumnImpl(name);
    }

    /**
     * initialSize only presizes the storage; the column starts with no rows.
     */
    static ShortColumn create(String name, int initialSize) {
        return new ShortColumnImpl(name, initialSize);
    }

    /**
     * Storage is presized from the metadata's size; no rows are added.
     */
    static ShortColumn create(ColumnMetadata metadata) {
        return new ShortColumnImpl(metadata);
    }

    void append(short value);

    void set(int row, short value);

    void assignWithValue(short value);

    void fillWithValue(short value, int size);

    /**
     * Returns the stored value; a missing row holds ShortColumnImpl.MISSING_VALUE.
     */
    short get(int row);

    /**
     * Returns the live storage, so writes to it bypass the change notifications.
     */
    ShortArrayList data();

    @Override
    ShortColumn emptyCopy();

    @Override
    ShortColumn emptyCopy(int rowSize);

    @Override
    ShortColumn copy();

    /**
     * Tests only the rows of getSelection() and returns a new Selection holding the matching row
     * numbers.
     */
    default Selection select(ShortPredicate predicate) {
        return select(predicate, getSelection());
    }

    Selection select(ShortPredicate predicate, Selection selection);

    /**
     * value is passed as the predicate's second argument, after the stored value of each row.
     */
    default Selection select(ShortBiPredicate predicate, short value) {
        return select(predicate, value, getSelection());
    }

    Selection select(ShortBiPredicate predicate, short value, Selection selection);

    /**
     * Passing the missing value matches nothing, since the shared predicate rejects missing rows
     * first.
     */
    @RPLMethod(description = "Filters rows equal to the value.")
    @IsMethod
    default Selection isEqualTo(short value) {
        return select(ShortColumnImpl.isEqualTo, value);
    }

    @RPLMethod(description = "Filters rows not equal to the value.")
    @IsMethod
    default Selection isNotEqualTo(short value) {
        return select(ShortColumnImpl.isNotEqualTo, value);
    }

    @RPLMethod(description = "Filters rows greater than the value.")
    @IsMethod
    default Selection isGreaterThan(short value) {
        return select(ShortColumnImpl.isGreaterThan, value);
    }

    @RPLMethod(description = "Filters rows greater than or equal to the value.")
    @IsMethod
    default Selection isGreaterThanOrEqualTo(short value) {
        return select(ShortColumnImpl.isGreaterThanOrEqualTo, value);
    }

    /**
     * e.g. over 1, 7 and a missing row, isLessThan((short) 5) keeps only the row holding 1; the
     * marker is also below 5, yet that row is excluded.
     */
    @RPLMethod(description = "Filters rows less than the value.")
    @IsMethod
    default Selection isLessThan(short value) {
        return select(ShortColumnImpl.isLessThan, value);
    }

    @RPLMethod(description = "Filters rows less than or equal to the value.")
    @IsMethod
    default Selection isLessThanOrEqualTo(short value) {
        return select(ShortColumnImpl.isLessThanOrEqualTo, value);
    }
}
