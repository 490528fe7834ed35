package com.alvitra.ds.stable.lists;

import java.util.Comparator;

/**
 * Comparator over primitive ints. Implementations only need the primitive overload.
 */
@FunctionalInterface
public interface IntComparator extends Comparator<Integer> {

    int compare(int first, int second);

    /**
     * @deprecated Please use {@link #compare(int, int)} if the two elements being compared are int types. Doing so avoids the boxing overhead.
     * The behavior of this method is the same as {@link java.util.Comparator#compare(Object, Object)}.
     *
     */
    @Override
    @Deprecated
    default int compare(Integer first, Integer second) {
        // Unboxing a null Integer throws NullPointerException, so nulls cannot be ordered by this
        // comparator.
        return compare((int)first, (int)second);
    }
}
