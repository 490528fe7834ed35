/*
 * Callback that compares two float values and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface FloatBiPredicate {
    public boolean test(final float e1, final float e2);
}
