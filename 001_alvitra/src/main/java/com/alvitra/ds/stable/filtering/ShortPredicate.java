/*
 * Callback that tests one short value and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface ShortPredicate {
    public boolean test(final short value);
}
