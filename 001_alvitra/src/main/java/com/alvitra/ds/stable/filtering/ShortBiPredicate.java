/*
 * Callback that compares two short values and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface ShortBiPredicate {
    public boolean test(final short e1, final short e2);
}
