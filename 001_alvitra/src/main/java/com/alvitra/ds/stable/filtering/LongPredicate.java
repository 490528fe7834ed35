/*
 * Callback that tests one boxed Long, which may be null, and returns true or false.
 */
package com.alvitra.ds.stable.filtering;

public interface LongPredicate {
    public boolean test(final Long value);
}
