/*
 * Callback that tests one double value and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface DoublePredicate {
    public boolean test(final double value);
}
