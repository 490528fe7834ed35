package com.alvitra.ds.stable.lists;

import java.util.Comparator;

/**
 * Comparator over primitive doubles. Implementations only need the primitive overload.
 */
@FunctionalInterface
public interface DoubleComparator extends Comparator<Double> {

    int compare(double first, double second);

    /**
     * @deprecated Please use {@link #compare(double, double)} if the two elements being compared are double types. Doing so avoids the boxing overhead.
     * The behavior of this method is the same as {@link java.util.Comparator#compare(Object, Object)}.
     *
     */
    @Override
    @Deprecated
    default int compare(Double first, Double second) {
        // Unboxing a null Double throws NullPointerException, so nulls cannot be ordered by this
        // comparator.
        return compare((double)first, (double)second);
    }
}
