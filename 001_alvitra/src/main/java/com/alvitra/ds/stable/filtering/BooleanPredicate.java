/*
 * Callback that tests one byte value and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface BooleanPredicate {
    public boolean test(final byte value);
}
