package com.alvitra.sef.trace.record;

import java.util.List;
import java.util.regex.Matcher;

public interface LogRecordMatcher {

    /**
     * Returns an unevaluated matcher; the caller runs matches() itself.
     */
    Matcher matches(CharSequence string);

    /**
     * Text of the group that belongs to the given parser, read from a matcher that has already
     * matched.
     */
    String getStringValueFor(Matcher matcher, FragmentParser<?> resolver);

    List<FragmentParser<?>> listFragmentParsers();

    /**
     * @return the regexp matching an entire log record.
     */
    String getRecordRegexp();

    FragmentParser getFragmentParser(String name);

    /**
     * Report pattern (= log record escape pattern).
     * @param <T> java type to be returned from parse().
     */
    interface FragmentParserPattern<T> extends FragmentParser<T> {

        /**
         * @return Pattern part. For the regexp.
         */
        String getPattern();

        /**
         * @return the number of characters in {@link #getPattern()} until the real group starts.
         */
        int getPatternStartPosition();
    }

}
