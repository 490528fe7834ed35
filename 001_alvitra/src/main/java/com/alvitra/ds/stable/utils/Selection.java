package com.alvitra.ds.stable.utils;

import com.alvitra.ds.stable.lists.IntIterable;

/**
 * A set of row numbers, iterated in ascending order. The combining methods may change this
 * selection in place and return it, or return a new selection, so callers always use the returned
 * value.
 */
public interface Selection extends IntIterable {

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    boolean contains(int row);

    /**
     * Adds the given rows and returns the resulting selection.
     */
    Selection add(int... rows);

    /**
     * Keeps only the rows that are also in other.
     */
    Selection and(Selection other);

    /**
     * Adds the rows of other.
     */
    Selection or(Selection other);

    /**
     * Removes the rows of other.
     */
    Selection andNot(Selection other);

    /**
     * Returns the rows in ascending order.
     */
    int[] toArray();
}
