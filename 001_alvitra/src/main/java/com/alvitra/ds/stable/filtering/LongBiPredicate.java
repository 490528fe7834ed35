/*
 * Callback that compares two long values and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface LongBiPredicate {
    public boolean test(final long e1, final long e2);
}
