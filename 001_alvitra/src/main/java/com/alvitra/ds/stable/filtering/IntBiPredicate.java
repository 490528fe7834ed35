/*
 * Callback that compares two int values and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface IntBiPredicate {
    public boolean test(final int e1, final int e2);
}
