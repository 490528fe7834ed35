/*
 * Declares the int column contract: factories that build IntColumnImpl instances, typed row and
 * storage access, and row filters. Each convenience filter passes one of IntColumnImpl's shared
 * predicates to select and uses the column's own selection, so it tests whatever rows that
 * selection currently yields. The filter methods carry RPLMethod and IsMethod annotations with
 * their descriptions.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.IntBiPredicate;
import com.alvitra.ds.stable.filtering.IntPredicate;
import com.alvitra.ds.stable.lists.IntArrayList;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.Selection;

/**
 * Column of int values. The comparison filters skip missing rows.
 */
public interface IntColumn extends Column {

    static IntColumn create(String name) {
        return new IntColumnImpl(name);
    }

    /**
     * initialSize only presizes the storage; the column starts with no rows.
     */
    static IntColumn create(String name, int initialSize) {
        return new IntColumnImpl(name, initialSize);
    }

    /**
     * Builds the column from metadata; the storage is presized to the metadata's size.
     */
    static IntColumn create(ColumnMetadata metadata) {
        return new IntColumnImpl(metadata);
    }

    void append(int value);

    void set(int row, int value);

    void assignWithValue(int value);

    void fillWithValue(int value, int size);

    /**
     * Returns the stored value; a missing row holds IntColumnImpl.MISSING_VALUE.
     */
    int get(int row);

    /**
     * Returns the live storage, so writes to it bypass the change notifications.
     */
    IntArrayList data();

    @Override
    IntColumn emptyCopy();

    @Override
    IntColumn emptyCopy(int rowSize);

    @Override
    IntColumn copy();

    /**
     * Tests the rows of the column's current selection; the result holds the matching row numbers.
     */
    default Selection select(IntPredicate predicate) {
        return select(predicate, getSelection());
    }

    Selection select(IntPredicate predicate, Selection selection);

    /**
     * value becomes the predicate's second argument, paired with each row's stored value as the
     * first.
     */
    default Selection select(IntBiPredicate predicate, int value) {
        return select(predicate, value, getSelection());
    }

    Selection select(IntBiPredicate predicate, int value, Selection selection);

    @RPLMethod(description = "Filters rows equal to the value.")
    @IsMethod
    default Selection isEqualTo(int value) {
        // A missing row never matches, even when value is itself the missing value, because the
        // shared predicate rejects missing rows first.
        return select(IntColumnImpl.isEqualTo, value);
    }

    @RPLMethod(description = "Filters rows not equal to the value.")
    @IsMethod
    default Selection isNotEqualTo(int value) {
        // Missing rows are excluded here as well, so the results of isEqualTo and isNotEqualTo
        // together may not cover every row.
        return select(IntColumnImpl.isNotEqualTo, value);
    }

    @RPLMethod(description = "Filters rows greater than the value.")
    @IsMethod
    default Selection isGreaterThan(int value) {
        return select(IntColumnImpl.isGreaterThan, value);
    }

    @RPLMethod(description = "Filters rows greater than or equal to the value.")
    @IsMethod
    default Selection isGreaterThanOrEqualTo(int value) {
        return select(IntColumnImpl.isGreaterThanOrEqualTo, value);
    }

    @RPLMethod(description = "Filters rows less than the value.")
    @IsMethod
    default Selection isLessThan(int value) {
        return select(IntColumnImpl.isLessThan, value);
    }

    @RPLMethod(description = "Filters rows less than or equal to the value.")
    @IsMethod
    default Selection isLessThanOrEqualTo(int value) {
        return select(IntColumnImpl.isLessThanOrEqualTo, value);
    }
}
