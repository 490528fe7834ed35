/*
 * A LogRecordMatcher built straight from a caller's record regexp, so each fragment parser reads
 * the group index it was created with rather than one derived from a pattern. The builder compiles
 * the regexp once and registers a timestamp parser only when both a group index and a Java format
 * are set. matches() hands back an unchecked Matcher, so callers must run matches() on it before
 * reading groups through getStringValueFor, as the log matcher does.
 */
package com.alvitra.sef.trace.record;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogRecordMatcherRegexp implements LogRecordMatcher {

    /**
     * Common record regexp.
     */
    private final String recordRegexp;

    /**
     * Compiled once here; each matches() call gets a fresh Matcher from it, so callers never share
     * matching state.
     */
    private final Pattern recordRegexpPattern;

    /**
     * Helper pattern part resolvers (pattern to values).
     */
    private final List<FragmentParser<?>> fragmentParsers = new ArrayList<>();

    abstract public static class AbstractFragmentParserRegexp<T> implements FragmentParser<T> {

        /**
         * Fragment parser name.
         */
        private final String name;


        /**
         * Index of the data in the regexp.
         */
        private final int regexpGroupIndex;

        public AbstractFragmentParserRegexp(String name, int regexpGroupIndex) {
            this.name = name;
            this.regexpGroupIndex = regexpGroupIndex;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getRegexpGroupIndex() {
            return regexpGroupIndex;
        }

        public String toString() {
            return "AbstractFragmentParserRegexp{" +
                    "name='" + name + '\'' +
                    ", regexpGroupIndex=" + regexpGroupIndex +
                    '}';
        }
    }

    /**
     * Only the builder calls this; an invalid regexp fails here with a PatternSyntaxException
     * before any parser is added.
     */
    private LogRecordMatcherRegexp(String recordRegexp) {
        this.recordRegexp = recordRegexp;
        this.recordRegexpPattern = Pattern.compile(recordRegexp);
    }

    public Matcher matches(CharSequence string) {
        return recordRegexpPattern.matcher(string);
    }

    public String getStringValueFor(Matcher matcher, FragmentParser<?> resolver) {
        // Any parser is accepted, registered or not. A group that took no part in the match gives
        // null, and an index above the group count throws IndexOutOfBoundsException.
        return matcher.group(resolver.getRegexpGroupIndex());
    }

    public List<FragmentParser<?>> listFragmentParsers() {
        // Returns a copy, so changes to the result leave the registered parsers as they are.
        return new ArrayList<>(fragmentParsers);
    }

    public String getRecordRegexp() {
        return recordRegexp;
    }

    /**
     * Adds a new parser to the matcher pattern.
     *
     * @param parserRegexp the new parser to register in the pattern matcher.
     */
    public void addFragmentParser(AbstractFragmentParserRegexp<?> parserRegexp) {
        // Names are not checked for duplicates, so getFragmentParser returns the first of any
        // same-named parsers.
        fragmentParsers.add(parserRegexp);
    }

    public FragmentParser getFragmentParser(String resolverName) {
        // Linear scan in adding order; null when no parser has that name.
        return (FragmentParser) fragmentParsers.stream().filter(r -> r.getName().equals(resolverName)).findFirst().orElse(null);
    }


    public String toString() {
        return "LogRecordRegexp{" +
                "recordRegexp='" + recordRegexp + '\'' +
                ", recordRegexpPattern=" + recordRegexpPattern +
                ", fragmentParsers=" + fragmentParsers +
                '}';
    }


    public static LogRecordMatcherRegexpBuilder builder() {
        return new LogRecordMatcherRegexpBuilder();
    }


    /**
     * Builder from a record regexp.
     * <p>Usage example:
     * <pre>
     * LogRecordMatcherRegexp p = LogRecordMatcherRegexp.builder()
     *      .recordRegexp(t)
     *      .build();
     * </pre>
     * Mandatory parameters are recordRegexp.
     */
    public static class LogRecordMatcherRegexpBuilder {
        private String recordRegexp;
        /**
         * -1 means unset and skips the timestamp parser; 0 would pick the whole match, not a
         * group.
         */
        private int timestampRegexpGroupIndex = -1;
        private String timestampJavaFormat;

        private LogRecordMatcherRegexpBuilder() {
        }

        public LogRecordMatcherRegexpBuilder recordRegexp(String recordRegexp) {
            this.recordRegexp = recordRegexp;
            return this;
        }

        public LogRecordMatcherRegexpBuilder timestampRegexpGroupIndex(int timestampRegexpGroupIndex) {
            this.timestampRegexpGroupIndex = timestampRegexpGroupIndex;
            return this;
        }

        public LogRecordMatcherRegexpBuilder timestampJavaFormat(String timestampJavaFormat) {
            this.timestampJavaFormat = timestampJavaFormat;
            return this;
        }

        public LogRecordMatcherRegexp build() {
            LogRecordMatcherRegexp matcherRegexp = new LogRecordMatcherRegexp(recordRegexp);

            // add timestamp resolver
            if (timestampRegexpGroupIndex != -1 && timestampJavaFormat != null) {
                // For example, with regexp "(\\S+ \\S+) (.*)" and index 1, the timestamp text is
                // read from group 1 and parsed with the given format.
                TimestampResolverUtils.TimestampFragmentParserRegexp parserRegexp = new TimestampResolverUtils.TimestampFragmentParserRegexp(timestampRegexpGroupIndex, timestampJavaFormat);
                matcherRegexp.addFragmentParser(parserRegexp);
            }

            return matcherRegexp;
        }

    }

}
