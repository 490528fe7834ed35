package com.alvitra.ds.stable.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers shared by the columns for parsing text: the strings read as missing values and the
 * formatters tried for date and time text.
 */
public class TypeUtils {

    /**
     * Texts that are stored as the column's missing value instead of being parsed.
     */
    public static final Set<String> MISSING_INDICATORS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("NaN", "NA", "N/A", "null")));

    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_TIME;
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    /**
     * Approximate heap size of a String object without its characters, and per character.
     */
    private static final long STRING_OVERHEAD = 40;
    private static final long CHAR_SIZE = 2;

    private static final List<DateTimeFormatter> DATE_FORMATTERS = Arrays.asList(
            DATE_FORMATTER,
            DateTimeFormatter.BASIC_ISO_DATE,
            DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.ofPattern("MM/dd/yyyy"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy"),
            DateTimeFormatter.ofPattern("d-MMM-yyyy"));

    private static final List<DateTimeFormatter> TIME_FORMATTERS = Arrays.asList(
            TIME_FORMATTER,
            DateTimeFormatter.ofPattern("HHmm"),
            DateTimeFormatter.ofPattern("HHmmss"),
            DateTimeFormatter.ofPattern("h:mm a"),
            DateTimeFormatter.ofPattern("h:mm:ss a"));

    private static final List<DateTimeFormatter> DATE_TIME_FORMATTERS = Arrays.asList(
            DATE_TIME_FORMATTER,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));

    private TypeUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Approximate number of bytes a string takes in memory; null takes none.
     */
    public static long stringSize(String value) {
        if (value == null) {
            return 0;
        }
        return STRING_OVERHEAD + CHAR_SIZE * value.length();
    }

    /**
     * Returns the first known date formatter that parses the sample, or DATE_FORMATTER.
     */
    public static DateTimeFormatter getDateFormatter(String sample) {
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                LocalDate.parse(sample, formatter);
                return formatter;
            } catch (DateTimeParseException e) {
                // try the next one
            }
        }
        return DATE_FORMATTER;
    }

    /**
     * Returns the first known time formatter that parses the sample, or TIME_FORMATTER.
     */
    public static DateTimeFormatter getTimeFormatter(String sample) {
        for (DateTimeFormatter formatter : TIME_FORMATTERS) {
            try {
                LocalTime.parse(sample, formatter);
                return formatter;
            } catch (DateTimeParseException e) {
                // try the next one
            }
        }
        return TIME_FORMATTER;
    }

    /**
     * Returns the first known date-time formatter that parses the sample, or DATE_TIME_FORMATTER.
     */
    public static DateTimeFormatter getDateTimeFormatter(String sample) {
        for (DateTimeFormatter formatter : DATE_TIME_FORMATTERS) {
            try {
                LocalDateTime.parse(sample, formatter);
                return formatter;
            } catch (DateTimeParseException e) {
                // try the next one
            }
        }
        return DATE_TIME_FORMATTER;
    }
}
