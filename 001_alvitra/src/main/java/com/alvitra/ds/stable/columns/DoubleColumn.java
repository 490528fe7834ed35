/*
 * Declares the double column contract: static factories that build DoubleColumnImpl instances, the
 * typed writes and reads, copies, and predicate-based row filtering. Each filter has two forms.
 * The form with a Selection tests only those rows. The form without one runs over getSelection().
 * Every comparison method passes one of DoubleColumnImpl's shared predicates through that second
 * form, so the result holds row numbers of matching non-missing rows within the column's current
 * selection.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.stable.filtering.DoubleBiPredicate;
import com.alvitra.ds.stable.filtering.DoublePredicate;
import com.alvitra.ds.stable.lists.DoubleArrayList;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.Selection;

/**
 * Column of double values. The comparison filters skip missing rows.
 */
public interface DoubleColumn extends Column {

    static DoubleColumn create(String name) {
        return new DoubleColumnImpl(name);
    }

    /**
     * initialSize only presizes the storage; the column starts with no rows.
     */
    static DoubleColumn create(String name, int initialSize) {
        return new DoubleColumnImpl(name, initialSize);
    }

    static DoubleColumn create(ColumnMetadata metadata) {
        return new DoubleColumnImpl(metadata);
    }

    void append(double value);

    void set(int row, double value);

    /**
     * Overwrites the rows of the column's selection in place rather than adding rows;
     * fillWithValue is the one that appends, adding size copies of the value.
     */
    void assignWithValue(double value);

    void fillWithValue(double value, int size);

    /**
     * Returns the stored value; a missing row holds DoubleColumnImpl.MISSING_VALUE.
     */
    double get(int row);

    /**
     * Returns the live storage, so writes to it bypass the change notifications.
     */
    DoubleArrayList data();

    @Override
    DoubleColumn emptyCopy();

    @Override
    DoubleColumn emptyCopy(int rowSize);

    @Override
    DoubleColumn copy();

    default Selection select(DoublePredicate predicate) {
        // Falls back to the column's own selection, so on a view the test covers only the view's
        // rows, while the two-argument overload lets callers narrow further.
        return select(predicate, getSelection());
    }

    Selection select(DoublePredicate predicate, Selection selection);

    default Selection select(DoubleBiPredicate predicate, double value) {
        return select(predicate, value, getSelection());
    }

    Selection select(DoubleBiPredicate predicate, double value, Selection selection);

    @RPLMethod(description = "Filters rows equal to the value.")
    @IsMethod
    default Selection isEqualTo(double value) {
        // Uses ==, so passing NaN matches no row at all, and -0.0 matches rows holding 0.0.
        return select(DoubleColumnImpl.isEqualTo, value);
    }

    @RPLMethod(description = "Filters rows not equal to the value.")
    @IsMethod
    default Selection isNotEqualTo(double value) {
        // A missing row is excluded here too, so isEqualTo and isNotEqualTo together need not
        // cover every selected row.
        return select(DoubleColumnImpl.isNotEqualTo, value);
    }

    @RPLMethod(description = "Filters rows greater than the value.")
    @IsMethod
    default Selection isGreaterThan(double value) {
        // Rows are tested against the value with >, and the result lists matching row numbers
        // rather than values.
        return select(DoubleColumnImpl.isGreaterThan, value);
    }

    @RPLMethod(description = "Filters rows greater than or equal to the value.")
    @IsMethod
    default Selection isGreaterThanOrEqualTo(double value) {
        return select(DoubleColumnImpl.isGreaterThanOrEqualTo, value);
    }

    @RPLMethod(description = "Filters rows less than the value.")
    @IsMethod
    default Selection isLessThan(double value) {
        return select(DoubleColumnImpl.isLessThan, value);
    }

    @RPLMethod(description = "Filters rows less than or equal to the value.")
    @IsMethod
    default Selection isLessThanOrEqualTo(double value) {
        return select(DoubleColumnImpl.isLessThanOrEqualTo, value);
    }
}
