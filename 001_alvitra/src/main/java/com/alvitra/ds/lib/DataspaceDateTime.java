package com.alvitra.ds.lib;

import com.alvitra.ds.session.Session;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time texts and millisecond conversions of the dataspace engine.
 * <p>
 * Engine timestamps (TimestampData) hold their wall-clock time as if it were UTC.
 * convertMillisToCalendar and convertMillisFromCalendar move such a value to and from the instant
 * that shows the same wall-clock time in the time zone of a calendar.
 * <p>
 * Timestamps and java.util.Date values are written as "yyyy-MM-dd HH:mm:ss.SSS", dates as
 * "yyyy-MM-dd" and times as "HH:mm:ss". A null time zone stands for the dataspace time zone.
 */
public class DataspaceDateTime
{
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter DATE_FORMAT      = DateTimeFormatter.ofPattern("uuuu-MM-dd");
    private static final DateTimeFormatter TIME_FORMAT      = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Reads a timestamp with up to nine fraction digits, or none: "2024-01-31 12:00:00" and
     * "2024-01-31 12:00:00.5" are both accepted.
     */
    private static final DateTimeFormatter TIMESTAMP_PARSER = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .toFormatter();

    /**
     * Returns the dataspace time zone, the default time zone of the JVM.
     */
    public static TimeZone getTimezone()
    {
        return TimeZone.getDefault();
    }

    /**
     * Returns a new calendar in the dataspace time zone.
     */
    public static Calendar getCalendar()
    {
        return Calendar.getInstance(getTimezone());
    }

    /**
     * Converts an engine timestamp (wall-clock time as UTC) to the instant with the same
     * wall-clock time in the time zone of the calendar.
     */
    public static long convertMillisToCalendar(Calendar calendar, long millis)
    {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC)
                .atZone(calendar.getTimeZone().toZoneId()).toInstant().toEpochMilli();
    }

    /**
     * Converts an instant to an engine timestamp: its wall-clock time in the time zone of the
     * calendar, taken as UTC. The reverse of convertMillisToCalendar.
     */
    public static long convertMillisFromCalendar(Calendar calendar, long millis)
    {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), calendar.getTimeZone().toZoneId())
                .toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    public static String getSqlTimestampString(Timestamp timestamp)
    {
        return getSqlTimestampString(timestamp.getTime(), null);
    }

    public static String getSqlTimestampString(Timestamp timestamp, TimeZone timeZone)
    {
        return getSqlTimestampString(timestamp.getTime(), timeZone);
    }

    public static String getSqlTimestampString(long millis, TimeZone timeZone)
    {
        return format(TIMESTAMP_FORMAT, millis, zoneOf(timeZone));
    }

    /**
     * @param zoneSeconds the offset from UTC in seconds; 0 writes the UTC wall-clock time
     */
    public static String getSqlTimestampString(long millis, int zoneSeconds)
    {
        return format(TIMESTAMP_FORMAT, millis, ZoneOffset.ofTotalSeconds(zoneSeconds));
    }

    public static String getSqlTimeString(long millis, TimeZone timeZone)
    {
        return format(TIME_FORMAT, millis, zoneOf(timeZone));
    }

    /**
     * @param zoneSeconds the offset from UTC in seconds; 0 writes the UTC wall-clock time
     */
    public static String getSqlTimeString(long millis, int zoneSeconds)
    {
        return format(TIME_FORMAT, millis, ZoneOffset.ofTotalSeconds(zoneSeconds));
    }

    public static String getSqlDateString(long millis, TimeZone timeZone)
    {
        return format(DATE_FORMAT, millis, zoneOf(timeZone));
    }

    public static String getJavaDateTimeString(Date date)
    {
        return getJavaDateTimeString(date, null);
    }

    public static String getJavaDateTimeString(Date date, TimeZone timeZone)
    {
        return getSqlTimestampString(date.getTime(), timeZone);
    }

    /**
     * Reads a timestamp text as wall-clock time in the named time zone; a null name stands for
     * the dataspace time zone, and a name that TimeZone does not know for GMT.
     *
     * @throws java.time.format.DateTimeParseException if the text is not a timestamp
     */
    public static long getSqlTimestampMilliseconds(String value, String timeZoneId)
    {
        ZoneId zone = timeZoneId == null ? getTimezone().toZoneId() : TimeZone.getTimeZone(timeZoneId).toZoneId();
        return LocalDateTime.parse(value.trim(), TIMESTAMP_PARSER).atZone(zone).toInstant().toEpochMilli();
    }

    /**
     * Reads the text written by getJavaDateTimeString, as getSqlTimestampMilliseconds does.
     */
    public static long getJavaDateMilliseconds(String value, String timeZoneId)
    {
        return getSqlTimestampMilliseconds(value, timeZoneId);
    }

    /**
     * Drops the fraction of the seconds: "2024-01-31 12:00:00.123" becomes "2024-01-31 12:00:00".
     */
    public static String trimMills(String timestamp)
    {
        int dotAt = timestamp.lastIndexOf('.');
        return dotAt < 0 ? timestamp : timestamp.substring(0, dotAt);
    }

    /**
     * Writes an instant as timestamp text in the time zone of the session.
     */
    public static String formatTimestamp(Session session, long millis)
    {
        return getSqlTimestampString(millis, session.getTimeZone());
    }

    /**
     * As formatTimestamp, but a time that was never set (0 or less) is shown as "n/a".
     */
    public static String formatTimestampForResultSet(Session session, long millis)
    {
        return millis <= 0 ? "n/a" : formatTimestamp(session, millis);
    }

    private static ZoneId zoneOf(TimeZone timeZone)
    {
        return (timeZone == null ? getTimezone() : timeZone).toZoneId();
    }

    private static String format(DateTimeFormatter format, long millis, ZoneId zone)
    {
        return format.format(Instant.ofEpochMilli(millis).atZone(zone));
    }
}
