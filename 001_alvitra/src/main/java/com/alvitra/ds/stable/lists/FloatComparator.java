package com.alvitra.ds.stable.lists;

import java.util.Comparator;

/**
 * Comparator over primitive floats. Implementations only need the primitive overload.
 */
@FunctionalInterface
public interface FloatComparator extends Comparator<Float> {

    int compare(float first, float second);

    /**
     * @deprecated Please use {@link #compare(float, float)} if the two elements being compared are float types. Doing so avoids the boxing overhead.
     * The behavior of this method is the same as {@link java.util.Comparator#compare(Object, Object)}.
     *
     */
    @Override
    @Deprecated
    default int compare(Float first, Float second) {
        // Unboxing a null Float throws NullPointerException, so nulls cannot be ordered by this
        // comparator.
        return compare((float)first, (float)second);
    }
}
