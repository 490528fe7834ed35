package com.alvitra.sef.trace.record;

import com.alvitra.Trace;
import com.alvitra.sef.trace.AbstractTrace;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Finds and parses the timestamp of log records.
 */
public class TimestampResolverUtils {

    /**
     * Java formats tried when the timestamp format of a log is not given, the format written by
     * the fabric's own trace first.
     */
    private static final String[] JAVA_FORMATS = {
            AbstractTrace.createDateFormat().toPattern(),
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss,SSS",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss.SSS",
            "yyyy/MM/dd HH:mm:ss",
            "MM/dd/yyyy HH:mm:ss.SSS",
            "MM/dd/yyyy HH:mm:ss",
            "dd.MM.yyyy HH:mm:ss.SSS",
            "dd.MM.yyyy HH:mm:ss",
            "dd/MMM/yyyy:HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss,SSS",
            "MMM dd HH:mm:ss"
    };

    /**
     * Timestamp fragment of a record start written as a pattern string.
     */
    public static class TimestampFragmentParser extends LogRecordMatcherPattern.AbstractFragmentParserPattern<Timestamp> {
        private final String javaFormat;

        public TimestampFragmentParser(String pattern, int patternStartPosition, String javaFormat) {
            super(FragmentParser.TIMESTAMP_PARSER_NAME, pattern, patternStartPosition);
            this.javaFormat = javaFormat;
        }

        public String getJavaFormat() {
            return javaFormat;
        }

        @Override
        public Timestamp parse(String string) {
            return parseTimestamp(string, javaFormat);
        }
    }

    /**
     * Timestamp fragment of a record start written as a regexp.
     */
    public static class TimestampFragmentParserRegexp extends LogRecordMatcherRegexp.AbstractFragmentParserRegexp<Timestamp> {
        private final String javaFormat;

        public TimestampFragmentParserRegexp(int regexpGroupIndex, String javaFormat) {
            super(FragmentParser.TIMESTAMP_PARSER_NAME, regexpGroupIndex);
            this.javaFormat = javaFormat;
        }

        public String getJavaFormat() {
            return javaFormat;
        }

        @Override
        public Timestamp parse(String string) {
            return parseTimestamp(string, javaFormat);
        }
    }

    /**
     * @return the timestamp, or null when the text is missing or does not fit the format.
     */
    static Timestamp parseTimestamp(String string, String javaFormat) {
        if (string == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(javaFormat);
        format.setLenient(false);
        String text = string.trim();
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? new Timestamp(date.getTime()) : null;
    }

    /**
     * Creates the timestamp parser of a record start pattern.
     *
     * @param pattern           the record start pattern
     * @param timestampPattern  the part of the pattern holding the timestamp
     * @param javaFormat        the Java format of the timestamp; the trace format if null
     * @return the parser
     * @throws IllegalArgumentException if the timestamp pattern is not a part of the pattern
     */
    public static LogRecordMatcher.FragmentParserPattern createParser(String pattern, String timestampPattern, String javaFormat) {
        String fragment = normalize(SymbolPatterns.from(timestampPattern));
        if (!normalize(SymbolPatterns.from(pattern)).contains(fragment)) {
            throw new IllegalArgumentException("Timestamp pattern '" + timestampPattern + "' is not a part of pattern '" + pattern + "'.");
        }
        return new TimestampFragmentParser(fragment, 0, javaFormat != null ? javaFormat : JAVA_FORMATS[0]);
    }

    /**
     * Adds the timestamp parser for a known Java format, if the pattern holds a timestamp of that
     * format.
     */
    public static void resolveTimestamp(LogRecordMatcherPattern logRecordPattern, String javaFormat) {
        String fragment = getTimestampPattern(javaFormat);
        if (logRecordPattern.getPatternString().contains(fragment)) {
            logRecordPattern.addFragmentParser(new TimestampFragmentParser(fragment, 0, javaFormat));
        } else {
            Trace.logDebug(TimestampResolverUtils.class, "Timestamp '" + fragment + "' of format '" + javaFormat +
                    "' is not found in pattern '" + logRecordPattern.getPatternString() + "'.");
        }
    }

    /**
     * Adds the timestamp parser whose format reads the most of the given lines.
     */
    static void resolveTimestamp(LogRecordMatcherPattern logRecordPattern, List<LogRecordMatcherResolver.LinePattern> linePatterns) {
        String bestFormat = null;
        String bestFragment = null;
        int bestCount = 0;
        for (String javaFormat : JAVA_FORMATS) {
            String fragment = getTimestampPattern(javaFormat);
            if (!logRecordPattern.getPatternString().contains(fragment)) {
                continue;
            }
            // A trial matcher, because a parser cannot be removed from the pattern again.
            SymbolPatterns.SymbolPattern symbolPattern = SymbolPatterns.from(logRecordPattern.getPatternString());
            LogRecordMatcherPattern trial = new LogRecordMatcherPattern(
                    symbolPattern instanceof SymbolPatterns.CompoundSymbolPattern
                            ? (SymbolPatterns.CompoundSymbolPattern) symbolPattern
                            : new SymbolPatterns.CompoundSymbolPattern(symbolPattern));
            TimestampFragmentParser parser = new TimestampFragmentParser(fragment, 0, javaFormat);
            trial.addFragmentParser(parser);

            int count = 0;
            for (LogRecordMatcherResolver.LinePattern linePattern : linePatterns) {
                Matcher matcher = trial.matches(linePattern.line);
                if (matcher.matches() && parser.parse(trial.getStringValueFor(matcher, parser)) != null) {
                    count++;
                }
            }
            if (count > bestCount) {
                bestCount = count;
                bestFormat = javaFormat;
                bestFragment = fragment;
            }
        }
        if (bestFormat != null) {
            logRecordPattern.addFragmentParser(new TimestampFragmentParser(bestFragment, 0, bestFormat));
        } else {
            Trace.logDebug(TimestampResolverUtils.class, "No timestamp is found in pattern '" + logRecordPattern.getPatternString() + "'.");
        }
    }

    /**
     * @return the pattern string of a timestamp in the given format, made the same way the
     * resolver makes patterns of log lines.
     */
    private static String getTimestampPattern(String javaFormat) {
        String sample = new SimpleDateFormat(javaFormat).format(new Date());
        LogRecordMatcherResolver resolver = LogRecordMatcherResolver.builder().sourceContent(sample).build();
        return normalize(resolver.convertLineToSymbolPattern(sample));
    }

    // Brings a pattern to the form LogRecordMatcherPattern keeps.
    private static String normalize(SymbolPatterns.SymbolPattern symbolPattern) {
        SymbolPatterns.CompoundSymbolPattern compound = symbolPattern instanceof SymbolPatterns.CompoundSymbolPattern
                ? (SymbolPatterns.CompoundSymbolPattern) symbolPattern
                : new SymbolPatterns.CompoundSymbolPattern(symbolPattern);
        return compound.unroll().compress().getPattern();
    }
}
