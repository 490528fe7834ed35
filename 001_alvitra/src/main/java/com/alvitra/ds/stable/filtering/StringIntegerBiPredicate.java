/*
 * Callback that tests a string against an int argument.
 */
package com.alvitra.ds.stable.filtering;

public interface StringIntegerBiPredicate {
    public boolean test(String e1, int e2);
}
