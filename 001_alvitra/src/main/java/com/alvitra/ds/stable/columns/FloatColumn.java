/*
 * Declares the float column contract: static factories that build FloatColumnImpl instances, the
 * typed writes and reads, copies, and predicate-based row filtering. Each filter has two forms.
 * The form with a Selection tests only those rows. The form without one runs over getSelection().
 * Every comparison method passes one of FloatColumnImpl's shared predicates through that second
 * form, so the result holds row numbers of matching rows within the column's current selection.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.FloatBiPredicate;
import com.alvitra.ds.stable.filtering.FloatPredicate;
import com.alvitra.ds.stable.lists.FloatArrayList;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.Selection;

/**
 * Column of float values. The comparison filters skip missing rows.
 */
public interface FloatColumn extends Column {

    static FloatColumn create(String name) {
        return new FloatColumnImpl(name);
    }

    /**
     * initialSize only presizes the storage; the column starts with no rows.
     */
    static FloatColumn create(String name, int initialSize) {
        return new FloatColumnImpl(name, initialSize);
    }

    static FloatColumn create(ColumnMetadata metadata) {
        return new FloatColumnImpl(metadata);
    }

    void append(float value);

    void set(int row, float value);

    /**
     * Overwrites the rows of the column's selection in place rather than adding rows;
     * fillWithValue is the one that appends, adding size copies of the value.
     */
    void assignWithValue(float value);

    void fillWithValue(float value, int size);

    /**
     * Returns the stored value; a missing row holds FloatColumnImpl.MISSING_VALUE.
     */
    float get(int row);

    /**
     * Returns the live storage, so writes to it bypass the change notifications.
     */
    FloatArrayList data();

    @Override
    FloatColumn emptyCopy();

    @Override
    FloatColumn emptyCopy(int rowSize);

    @Override
    FloatColumn copy();

    default Selection select(FloatPredicate predicate) {
        // Falls back to the column's own selection, so on a view the test covers only the view's
        // rows, while the two-argument overload lets callers narrow further.
        return select(predicate, getSelection());
    }

    Selection select(FloatPredicate predicate, Selection selection);

    default Selection select(FloatBiPredicate predicate, float value) {
        return select(predicate, value, getSelection());
    }

    Selection select(FloatBiPredicate predicate, float value, Selection selection);

    @RPLMethod(description = "Filters rows equal to the value.")
    @IsMethod
    default Selection isEqualTo(float value) {
        // The result lists matching row numbers within the column's selection, not the matching
        // values.
        return select(FloatColumnImpl.isEqualTo, value);
    }

    @RPLMethod(description = "Filters rows not equal to the value.")
    @IsMethod
    default Selection isNotEqualTo(float value) {
        // Missing rows are skipped by the comparison filters, so isEqualTo and isNotEqualTo
        // together need not cover every selected row.
        return select(FloatColumnImpl.isNotEqualTo, value);
    }

    @RPLMethod(description = "Filters rows greater than the value.")
    @IsMethod
    default Selection isGreaterThan(float value) {
        // The value is a float, so a double argument must be narrowed by the caller before it
        // reaches this filter.
        return select(FloatColumnImpl.isGreaterThan, value);
    }

    @RPLMethod(description = "Filters rows greater than or equal to the value.")
    @IsMethod
    default Selection isGreaterThanOrEqualTo(float value) {
        return select(FloatColumnImpl.isGreaterThanOrEqualTo, value);
    }

    @RPLMethod(description = "Filters rows less than the value.")
    @IsMethod
    default Selection isLessThan(float value) {
        return select(FloatColumnImpl.isLessThan, value);
    }

    @RPLMethod(description = "Filters rows less than or equal to the value.")
    @IsMethod
    default Selection isLessThanOrEqualTo(float value) {
        return select(FloatColumnImpl.isLessThanOrEqualTo, value);
    }
}
