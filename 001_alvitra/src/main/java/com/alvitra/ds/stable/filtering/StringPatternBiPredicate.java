/*
 * Callback that tests a string against a compiled regex Pattern.
 */
package com.alvitra.ds.stable.filtering;

import java.util.regex.Pattern;

public interface StringPatternBiPredicate {
    public boolean test(String e1, Pattern e2);
}
