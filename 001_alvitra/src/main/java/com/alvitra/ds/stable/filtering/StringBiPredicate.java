/*
 * Callback that compares two strings, either of which may be null.
 */
package com.alvitra.ds.stable.filtering;

public interface StringBiPredicate {
    public boolean test(String e1, String e2);
}
