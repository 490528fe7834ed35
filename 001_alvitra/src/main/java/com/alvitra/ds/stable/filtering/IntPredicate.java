/*
 * Callback that tests one int value and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface IntPredicate {
    public boolean test(final int value);
}
