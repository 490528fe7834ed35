package com.alvitra.sef.trace.record;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogRecordMatcherPattern implements LogRecordMatcher {

    /**
     * Report pattern escape expression.
     */
    private final SymbolPatterns.CompoundSymbolPattern pattern;

    private String patternRegexp;

    /**
     * Common record regexp.
     */
    private String recordRegexp;

    private Pattern recordRegexpPattern;

    /**
     * Base for fragment parsers described by a part of the report pattern.
     */
    abstract public static class AbstractFragmentParserPattern<T> implements FragmentParserPattern<T> {

        /**
         * Fragment parser name.
         */
        private String name;

        /**
         * Fragment parser pattern.
         */
        private String pattern;

        /**
         * Number of characters in the pattern until the fragment's own group starts.
         */
        private int patternStartPosition;

        /**
         * Index of the fragment's group in the record regexp.
         */
        private int regexpGroupIndex;

        public AbstractFragmentParserPattern(String name, String pattern, int patternStartPosition) {
            this.name = name;
            this.pattern = pattern;
            this.patternStartPosition = patternStartPosition;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPattern() {
            return pattern;
        }

        /**
         * @return the number of characters in {@link #getPattern()} until the real group starts.
         */
        @Override
        public int getPatternStartPosition() {
            return patternStartPosition;
        }

        @Override
        public int getRegexpGroupIndex() {
            return regexpGroupIndex;
        }

        public String toString() {
            return "AbstractFragmentResolver{" +
                    "name='" + name + '\'' +
                    ", pattern='" + pattern + '\'' +
                    '}';
        }
    }

    /**
     * Helper pattern part resolvers (pattern to values).
     */
    private final List<FragmentParser<?>> fragmentParsers = new ArrayList<>();

    /**
     * regexp grouping index of the header.
     */
    private int headerIndex = -1;

    /**
     * regexp grouping index of the content.
     */
    private int contentIndex = -1;


    protected LogRecordMatcherPattern(SymbolPatterns.CompoundSymbolPattern pattern) {
        // unroll, trim tailing spaces and compress
        pattern = pattern.unroll();
        pattern = pattern.trimTailingSpaces();
        pattern = pattern.compress();
        this.pattern = pattern;

        buildRegexp();
    }

    private void buildRegexp() {
        this.patternRegexp = buildPatternRegexp();
        // With two fragments, group 1 is the header, groups 2 and 3 are the fragments, and group 4
        // is the content. This assumes each fragment adds exactly one group.
        recordRegexp = "(" + patternRegexp + ")(.*)"; // header pattern wrapped in a group, then the content
        headerIndex = 1; // group wrapping the header pattern
        contentIndex = fragmentParsers.size() + 2; // the content group follows the header group and the fragment groups

        // adjust resolvers indexes--increase the grouping index by 1, because of the new group wrapping the whole pattern.
        for (int i = 0; i < fragmentParsers.size(); i++) {
            AbstractFragmentParserPattern resolverPattern = (AbstractFragmentParserPattern) fragmentParsers.get(i);
            resolverPattern.regexpGroupIndex += 1; // global wrapper counts too
        }

        recordRegexpPattern = Pattern.compile(recordRegexp);
    }

    /**
     * @return wraps patterns into groups to return regexp.
     */
    private String buildPatternRegexp() {
        // The patterns and start positions are passed in registration order, and the reported
        // group indexes come back in that same order.
        String[] fragmentParsersPatterns = new String[fragmentParsers.size()];
        int[] fragmentParserPatternsCounts = new int[fragmentParsers.size()];
        for (int i = 0; i < fragmentParsers.size(); i++) {
            fragmentParsersPatterns[i] = ((FragmentParserPattern) fragmentParsers.get(i)).getPattern();
            fragmentParserPatternsCounts[i] = ((FragmentParserPattern) fragmentParsers.get(i)).getPatternStartPosition();
        }
        // now replace all fragmentParsersPatterns inside literals and symbols with regexp and find their group indexes

        int[] regxpGroupIndexes = new int[fragmentParsers.size()];
        String patternRegexp = pattern.getRegexpWithWrap(fragmentParsersPatterns, fragmentParserPatternsCounts, regxpGroupIndexes);

        for (int i = 0; i < regxpGroupIndexes.length; i++) {
            AbstractFragmentParserPattern resolverPattern = (AbstractFragmentParserPattern) fragmentParsers.get(i);
            resolverPattern.regexpGroupIndex = regxpGroupIndexes[i];
        }

        return patternRegexp;
    }

    public Matcher matches(CharSequence string) {
        return recordRegexpPattern.matcher(string);
    }

    public String getStringValueFor(Matcher matcher, FragmentParser<?> resolver) {
        // Only parsers registered on this instance are accepted, since their group indexes belong
        // to this regexp.
        int resolverIdx = fragmentParsers.indexOf(resolver);
        if (resolverIdx == -1) {
            throw new IllegalArgumentException("Unknown resolver '" + resolver + "'.");
        }

        return matcher.group(resolver.getRegexpGroupIndex());
    }

    @Override
    public List<FragmentParser<?>> listFragmentParsers() {
        return new ArrayList<>(fragmentParsers);
    }

    public String getPatternString() {
        return pattern.getPattern();
    }

    public String getPatternRegexp() {
        return patternRegexp;
    }

    public String getRecordRegexp() {
        return recordRegexp;
    }

    public int getHeaderIndex() {
        return headerIndex;
    }

    public int getContentIndex() {
        return contentIndex;
    }

    /**
     * Adds a new parser to the matcher pattern.
     * @param fragmentParser the new parser to register in the pattern matcher.
     */
    public void addFragmentParser(FragmentParserPattern<?> fragmentParser) {
        if (getFragmentParser(fragmentParser.getName()) != null) {
            throw new IllegalArgumentException("Resolver with name '" + fragmentParser.getName() + "' already added.");
        }

        fragmentParsers.add(fragmentParser);

        // patterns
        buildRegexp();
    }

    public FragmentParser getFragmentParser(String resolverName) {
        return (FragmentParser) fragmentParsers.stream().filter(r -> r.getName().equals(resolverName)).findFirst().orElse(null);
    }

    public String toString() {
        return "LogRecordPattern{" +
                "pattern=" + pattern.getPattern() +
                ", recordRegexp='" + recordRegexp + '\'' +
                ", fragmentParsers=" + fragmentParsers +
                '}';
    }


    public static LogRecordMatcherPatternBuilder builder() {
        return new LogRecordMatcherPatternBuilder();
    }


    /**
     * Builder from a pattern string (not RegExp).
     * <p>Usage example:
     * <pre>
     * LogRecordMatcherPattern p = LogRecordMatcherPattern.builder()
     *      .pattern(t)
     *      .build();
     * </pre>
     * Mandatory parameters are pattern.
     */
    public static class LogRecordMatcherPatternBuilder {
        private String pattern;
        private String timestampPattern;
        private String timestampJavaFormat;

        private LogRecordMatcherPatternBuilder() {
        }

        public LogRecordMatcherPatternBuilder pattern(String pattern) {
            this.pattern = pattern;
            return this;
        }

        public LogRecordMatcherPatternBuilder timestampPattern(String timestampPattern) {
            this.timestampPattern = timestampPattern;
            return this;
        }

        public LogRecordMatcherPatternBuilder timestampJavaFormat(String timestampJavaFormat) {
            this.timestampJavaFormat = timestampJavaFormat;
            return this;
        }

        /**
         * A single symbol is wrapped in a compound pattern because the constructor needs one. The
         * timestamp parser is only added when a timestamp pattern is given.
         */
        public LogRecordMatcherPattern build() {
            SymbolPatterns.SymbolPattern symbolPattern = SymbolPatterns.from(pattern);
            LogRecordMatcherPattern matcherPattern = new LogRecordMatcherPattern(
                    symbolPattern instanceof SymbolPatterns.CompoundSymbolPattern
                            ? (SymbolPatterns.CompoundSymbolPattern) symbolPattern
                            : new SymbolPatterns.CompoundSymbolPattern(symbolPattern)
            ); // create a base regexp for the report..

            // add timestamp resolver
            if (timestampPattern != null) {
                FragmentParserPattern fragmentParserPattern = TimestampResolverUtils.createParser(
                        pattern,
                        timestampPattern,
                        timestampJavaFormat
                );

                matcherPattern.addFragmentParser(fragmentParserPattern);
            }

            return matcherPattern;
        }

    }

}
