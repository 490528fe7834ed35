/*
 * Callback that tests one string and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface StringPredicate {
    public boolean test(final String value);
}
