/*
 * Callback that tests one float value and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface FloatPredicate {
    public boolean test(final float value);
}
