/*
 * Callback that compares two double values and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface DoubleBiPredicate {
    public boolean test(final double e1, final double e2);
}
