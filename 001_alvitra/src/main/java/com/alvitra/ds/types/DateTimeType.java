/*
 * Describes the date and time types: names, JDBC mapping, display width, ordering, and conversion
 * between SQL text, Java date objects and the engine's TimestampData and TimeData. Every
 * conversion into this type first builds a wall-clock time in epoch milliseconds as if at UTC,
 * together with nanoseconds and a zone offset in seconds. fromWallMillis then makes the target
 * value from these, and convertToTypeLimits cuts the fraction to the scale. Text is parsed with
 * PARSER in fromString. Java values are moved to wall-clock time with the session calendar, or
 * with the DataspaceDateTime calendar and zone when the session is null. getAggregateType and
 * getCombinedType decide result types.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;

/**
 * The datetime types DATE (91), TIME (92), TIME WITH TIME ZONE (94), TIMESTAMP (93) and TIMESTAMP
 * WITH TIME ZONE (95). The scale is the number of digits of the fraction of the seconds.
 * <p>
 * DATE and TIMESTAMP values are TimestampData, TIME values TimeData. Without a time zone the value
 * holds the wall-clock time as if it were UTC; Java values are moved to and from it with the
 * calendar of the session. WITH TIME ZONE values hold the UTC time and the zone offset.
 */
public final class DateTimeType extends Type {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * Every part is optional: a yyyy-MM-dd date, a space and/or T, an HH:mm time with optional
     * seconds, a fraction of up to 9 digits after a decimal point, and an offset written either
     * directly after or after one space. So 12:30, 12:30:05.25 and 12:30:05+02:00 all parse.
     */
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
        .appendPattern("[uuuu-MM-dd][ ]['T'][HH:mm[:ss]]")
        .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
        .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
        .optionalStart().appendLiteral(' ').appendOffset("+HH:MM", "Z").optionalEnd()
        .toFormatter();

    public DateTimeType(int typeGroup, int type, int scale) {
        super(typeGroup, type, 0, scale);
    }

    /**
     * Shared instances cover DATE, TIME and TIME WITH TIME ZONE at scale 0, TIMESTAMP at scale 6
     * or 0, and TIMESTAMP WITH TIME ZONE at scale 6. Other scales get a new instance in group 92
     * or 93, and an unknown code is runtime error 201.
     */
    static DateTimeType getDateTimeType(int type, int scale) {
        switch (type) {

            case 91 :
                return SQL_DATE;

            case 92 :
                return scale == 0 ? SQL_TIME : new DateTimeType(92, 92, scale);

            case 94 :
                return scale == 0 ? SQL_TIME_WITH_TIME_ZONE : new DateTimeType(92, 94, scale);

            case 93 :
                return scale == 6 ? SQL_TIMESTAMP : scale == 0 ? SQL_TIMESTAMP_NO_FRACTION
                                                               : new DateTimeType(93, 93, scale);

            case 95 :
                return scale == 6 ? SQL_TIMESTAMP_WITH_TIME_ZONE : new DateTimeType(93, 95, scale);

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "DateTimeType");
        }
    }

    @Override
    public boolean isDateTimeType() {
        return true;
    }

    private boolean withTimeZone() {
        return typeCode == 94 || typeCode == 95;
    }

    /**
     * TIMESTAMP types default to 6 fraction digits and TIME types to 0; getDefinition omits the
     * scale when it equals this default.
     */
    private int defaultScale() {
        return typeComparisonGroup == 93 ? 6 : 0;
    }

    @Override
    public int displaySize() {
        // For TIME(3) WITH TIME ZONE the width is 8 + 3 digits + 1 point + 6 for the offset = 18;
        // TIMESTAMP(6) is 19 + 7 = 26; DATE is always 10.
        int size;

        switch (typeComparisonGroup) {

            case 91 :
                return 10;

            case 92 :
                size = 8;
                break;

            default :
                size = 19;
                break;
        }

        if (scale > 0) {
            size += scale + 1;
        }

        return withTimeZone() ? size + 6 : size;
    }

    @Override
    public int getJDBCTypeCode() {
        switch (typeCode) {

            case 94 :
                return java.sql.Types.TIME_WITH_TIMEZONE;

            case 95 :
                return java.sql.Types.TIMESTAMP_WITH_TIMEZONE;

            default :
                // Codes 91 to 93 equal java.sql.Types.DATE, TIME and TIMESTAMP, so they are
                // returned as they are.
                return typeCode;
        }
    }

    @Override
    public String getJDBCClassName() {
        return getJDBCClass().getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        switch (typeComparisonGroup) {

            case 91 :
                return java.sql.Date.class;

            case 92 :
                return Time.class;

            default :
                return Timestamp.class;
        }
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return typeComparisonGroup == 92 ? TimeData.class : TimestampData.class;
    }

    @Override
    public int getJDBCPrecision() {
        return displaySize();
    }

    @Override
    public String getNameString() {
        switch (typeCode) {

            case 91 :
                return "DATE";

            case 92 :
                return "TIME";

            case 94 :
                return "TIME WITH TIME ZONE";

            case 93 :
                return "TIMESTAMP";

            default :
                return "TIMESTAMP WITH TIME ZONE";
        }
    }

    @Override
    public String getDefinition() {
        // DATE never shows a scale. TIME(0) prints TIME, while TIME(3) WITH TIME ZONE prints
        // TIME(3) WITH TIME ZONE.
        if (typeCode == 91 || scale == defaultScale()) {
            return getNameString();
        }

        String name = typeComparisonGroup == 92 ? "TIME" : "TIMESTAMP";

        return name + '(' + scale + ')' + (withTimeZone() ? " WITH TIME ZONE" : "");
    }

    /**
     * WITH TIME ZONE values are compared by their UTC time.
     */
    @Override
    public int compare(Session session, Object a, Object b) {
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        // Both values are cast to the kind of a. Seconds are compared first and nanos break ties;
        // zones are not compared, so the same UTC time in two zones compares equal.
        if (a instanceof TimeData) {
            TimeData ta = (TimeData) a;
            TimeData tb = (TimeData) b;
            int      i  = Integer.compare(ta.getSeconds(), tb.getSeconds());

            return i != 0 ? i : Integer.compare(ta.getNanos(), tb.getNanos());
        }

        TimestampData ta = (TimestampData) a;
        TimestampData tb = (TimestampData) b;
        int           i  = Long.compare(ta.getSeconds(), tb.getSeconds());

        return i != 0 ? i : Integer.compare(ta.getNanos(), tb.getNanos());
    }

    /**
     * Cuts the fraction of the seconds to the scale; a DATE keeps no time of day.
     */
    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        if (a instanceof TimeData) {
            TimeData t     = (TimeData) a;
            int      nanos = cutNanos(t.getNanos());

            // The same object is returned when cutting changes nothing.
            return nanos == t.getNanos() ? t : new TimeData(t.getSeconds(), nanos, t.getZone());
        }

        TimestampData ts = (TimestampData) a;

        if (typeCode == 91) {
            // floorDiv rounds toward negative infinity, so times before the epoch also drop to the
            // start of their own day; for example, -1 ms becomes -86400000.
            long millis = Math.floorDiv(ts.getMilliseconds(), MILLIS_PER_DAY) * MILLIS_PER_DAY;

            return millis == ts.getMilliseconds() && ts.getNanos() == 0 ? ts : new TimestampData(millis, 0, 0);
        }

        int nanos = cutNanos(ts.getNanos());

        if (nanos == ts.getNanos()) {
            return ts;
        }

        // The milliseconds are rebuilt from whole seconds plus the cut nanos. For example, seconds
        // 10 and nanos 123456789 at scale 2 give nanos 120000000 and 10120 ms.
        return new TimestampData(ts.getSeconds() * 1000 + nanos / 1000000, nanos, ts.getZone());
    }

    /**
     * The factor is 10 to the power (9 - scale), so scale 3 gives 1000000 and 123456789 becomes
     * 123000000. This truncates and does not round.
     */
    private int cutNanos(int nanos) {
        int factor = 1;

        for (int i = scale; i < 9; i++) {
            factor *= 10;
        }

        return nanos - nanos % factor;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        if (otherType.isCharacterType()) {
            // Text is parsed straight into this type's value, then cut to the scale.
            return convertToTypeLimits(session, fromString(session, (String) a));
        }

        if (!otherType.isDateTimeType() && otherType.typeCode != 0) {
            throw com.alvitra.ds.error.Error.error(5561);
        }

        int     zoneSeconds = zoneSeconds(session);
        boolean otherZone   = otherType.typeCode == 94 || otherType.typeCode == 95;
        long    wallMillis;
        int  nanos;
        int  zone;

        if (a instanceof TimeData) {
            TimeData t = (TimeData) a;

            // A TIME has no date, so converting it to DATE throws 5561.
            if (typeCode == 91) {
                throw com.alvitra.ds.error.Error.error(5561);
            }

            // a TIME becomes a TIMESTAMP of the current date
            long day = typeComparisonGroup == 93
                       ? Math.floorDiv(currentWallMillis(session), MILLIS_PER_DAY) * MILLIS_PER_DAY : 0;

            // A zoned source keeps its own offset, and adding that offset turns its UTC seconds
            // into local wall time; an unzoned source is already wall time and takes the session
            // zone. For example, a TIME WITH TIME ZONE holding 10:00 UTC at zone +3600 gives a
            // wall time of 11:00.
            zone       = otherZone ? t.getZone() : zoneSeconds;
            wallMillis = day + t.getSeconds() * 1000L + t.getNanos() / 1000000
                         + (otherZone ? t.getZone() * 1000L : 0);
            nanos      = t.getNanos();
        } else {
            TimestampData ts = (TimestampData) a;

            zone       = otherZone ? ts.getZone() : zoneSeconds;
            // This follows the same rule as for TIME: zoned timestamps have their offset added to
            // reach wall time, and unzoned ones take the session zone.
            wallMillis = ts.getMilliseconds() + (otherZone ? ts.getZone() * 1000L : 0);
            nanos      = ts.getNanos();
        }

        return convertToTypeLimits(session, fromWallMillis(wallMillis, nanos, zone));
    }

    /**
     * Makes a value of this type from a wall-clock time (as UTC millis) and the zone it is in.
     */
    private Object fromWallMillis(long wallMillis, int nanos, int zone) {
        // Unzoned types drop the zone; zoned types subtract it so that UTC is stored. For example,
        // type 94 with wall 11:00 and zone 3600 stores 36000 seconds (10:00) and zone 3600. TIME
        // kinds keep only the second of the day through floorMod, so any day or negative value
        // wraps into 0 to 86399.
        switch (typeCode) {

            case 91 :
                return new TimestampData(Math.floorDiv(wallMillis, MILLIS_PER_DAY) * MILLIS_PER_DAY, 0, 0);

            case 92 :
                return new TimeData((int) Math.floorMod(Math.floorDiv(wallMillis, 1000L), 86400L), nanos, 0);

            case 94 :
                return new TimeData((int) Math.floorMod(Math.floorDiv(wallMillis, 1000L) - zone, 86400L), nanos,
                                    zone);

            case 93 :
                return new TimestampData(wallMillis, nanos, 0);

            default :
                return new TimestampData(wallMillis - zone * 1000L, nanos, zone);
        }
    }

    /**
     * Without a session, the DataspaceDateTime zone offset is taken at the current moment, not at
     * the moment of the value.
     */
    private static int zoneSeconds(SessionInterface session) {
        if (session != null) {
            return session.getZoneSeconds();
        }

        return DataspaceDateTime.getTimezone().getOffset(System.currentTimeMillis()) / 1000;
    }

    private static Calendar calendar(SessionInterface session) {
        return session == null ? DataspaceDateTime.getCalendar() : session.getCalendar();
    }

    private static long currentWallMillis(SessionInterface session) {
        return DataspaceDateTime.convertMillisFromCalendar(calendar(session), System.currentTimeMillis());
    }

    /**
     * Reads the SQL text of a date, time or timestamp; a text without a zone is in the zone of the
     * session.
     */
    private Object fromString(SessionInterface session, String s) {
        TemporalAccessor parsed;

        try {
            parsed = PARSER.parse(s.trim());
        } catch (DateTimeParseException e) {
            throw com.alvitra.ds.error.Error.error(3407, s);
        }

        // EPOCH_DAY is supported only when a date was parsed, and SECOND_OF_DAY only when a time
        // was. TIME types need a time and the others need a date, so a bare date can become a
        // TIMESTAMP at midnight, but a bare time cannot.
        boolean hasDate = parsed.isSupported(ChronoField.EPOCH_DAY);
        boolean hasTime = parsed.isSupported(ChronoField.SECOND_OF_DAY);

        if (!hasDate && typeComparisonGroup != 92 || !hasTime && typeComparisonGroup == 92) {
            throw com.alvitra.ds.error.Error.error(3407, s);
        }

        // A missing date defaults to epoch day 0, which fromWallMillis drops for TIME types, and a
        // missing time defaults to midnight.
        LocalDate date  = hasDate ? LocalDate.from(parsed) : LocalDate.ofEpochDay(0);
        LocalTime time  = hasTime ? LocalTime.from(parsed) : LocalTime.MIDNIGHT;
        // An offset written in the text takes precedence over the session zone.
        int       zone  = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                          ? parsed.get(ChronoField.OFFSET_SECONDS) : zoneSeconds(session);
        long      wall  = LocalDateTime.of(date, time).toInstant(ZoneOffset.UTC).toEpochMilli();

        return fromWallMillis(wall, time.getNano(), zone);
    }

    /**
     * Converts a java.util.Date (or one of its java.sql kinds), a Calendar, a text or an engine
     * value to a value of this type.
     */
    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        if (a instanceof TimestampData || a instanceof TimeData) {
            return convertToTypeLimits(session, a);
        }

        if (a instanceof String) {
            return convertToTypeLimits(session, fromString(session, (String) a));
        }

        long instant;
        int  nanos;

        if (a instanceof Calendar) {
            instant = ((Calendar) a).getTimeInMillis();
            // A Calendar or Date carries only milliseconds, so the nanos come from the millisecond
            // part; for example, instant 1500 gives 500000000. A Timestamp keeps its full nanos.
            nanos   = (int) Math.floorMod(instant, 1000L) * 1000000;
        } else if (a instanceof Timestamp) {
            instant = ((Timestamp) a).getTime();
            nanos   = ((Timestamp) a).getNanos();
        } else if (a instanceof java.util.Date) {
            instant = ((java.util.Date) a).getTime();
            nanos   = (int) Math.floorMod(instant, 1000L) * 1000000;
        } else {
            throw com.alvitra.ds.error.Error.error(5561);
        }

        Calendar calendar = calendar(session);
        // The instant becomes wall time in the calendar's zone. The offset is taken at that
        // instant and kept only for WITH TIME ZONE types.
        long     wall     = DataspaceDateTime.convertMillisFromCalendar(calendar, instant);
        int      zone     = calendar.getTimeZone().getOffset(instant) / 1000;

        if (!withTimeZone()) {
            zone = 0;
        }

        return convertToTypeLimits(session, fromWallMillis(wall, nanos, zone));
    }

    /**
     * Converts a value to java.sql.Date, Time or Timestamp of the instant that shows the value's
     * wall-clock time in the zone of the session.
     */
    @Override
    public Object convertSQLToJava(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        // Unzoned values hold wall time, so the calendar shifts them to the instant that shows
        // that wall time; zoned values already hold UTC and are used directly.
        Calendar calendar = calendar(session);

        switch (typeCode) {

            case 91 :
                return new java.sql.Date(DataspaceDateTime.convertMillisToCalendar(
                    calendar, ((TimestampData) a).getMilliseconds()));

            case 92 : {
                TimeData t = (TimeData) a;

                return new Time(DataspaceDateTime.convertMillisToCalendar(calendar, t.getTime()));
            }

            case 94 : {
                TimeData t = (TimeData) a;

                return new Time(t.getTime());
            }

            case 93 : {
                TimestampData ts     = (TimestampData) a;
                Timestamp     result = new Timestamp(
                    DataspaceDateTime.convertMillisToCalendar(calendar, ts.getMilliseconds()));

                // setNanos restores the full fraction, which the millisecond constructor cannot
                // hold.
                result.setNanos(ts.getNanos());

                return result;
            }

            default : {
                TimestampData ts     = (TimestampData) a;
                Timestamp     result = new Timestamp(ts.getMilliseconds());

                result.setNanos(ts.getNanos());

                return result;
            }
        }
    }

    @Override
    public Object convertJavaToSQL(SessionInterface session, Object a) {
        // This uses the same path as convertToDefaultType, so Java input gets the same calendar
        // and zone handling.
        return convertToDefaultType(session, a);
    }

    @Override
    public String convertToString(Object a) {
        if (a == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        int           nanos;
        int           zone;

        if (a instanceof TimeData) {
            TimeData t = (TimeData) a;

            nanos = t.getNanos();
            zone  = t.getZone();

            // Zoned values store UTC, so the offset is added back to print local time, and the
            // fraction is built below from the nanos.
            long wall = (t.getSeconds() + (withTimeZone() ? zone : 0)) * 1000L;

            sb.append(DataspaceDateTime.getSqlTimeString(wall, 0));
        } else {
            TimestampData ts = (TimestampData) a;

            nanos = ts.getNanos();
            zone  = ts.getZone();

            long wall = ts.getMilliseconds() + (withTimeZone() ? zone * 1000L : 0);

            if (typeCode == 91) {
                // DATE keeps only the first ten characters, the date part.
                return DataspaceDateTime.getSqlTimestampString(wall, 0).substring(0, 10);
            }

            sb.append(DataspaceDateTime.trimMills(DataspaceDateTime.getSqlTimestampString(wall, 0)));
        }

        if (scale > 0) {
            // Adding 1000000000 pads the nanos to nine digits with leading zeros. For example,
            // nanos 5000000 at scale 3 gives 1005000000, and characters 1 to 3 give 005.
            String fraction = Integer.toString(1000000000 + nanos).substring(1, 1 + scale);

            sb.append('.').append(fraction);
        }

        if (withTimeZone()) {
            int abs = Math.abs(zone);

            // The offset prints as a sign, hours and minutes, so -5400 gives -01:30; any leftover
            // seconds of the offset are dropped.
            sb.append(zone < 0 ? '-' : '+')
              .append(String.format("%02d:%02d", abs / 3600, abs % 3600 / 60));
        }

        return sb.toString();
    }

    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            return "NULL";
        }

        // The keyword follows the group, so both TIME types print TIME with the offset inside the
        // quotes, and both TIMESTAMP types print TIMESTAMP.
        String name = typeComparisonGroup == 91 ? "DATE" : typeComparisonGroup == 92 ? "TIME" : "TIMESTAMP";

        return name + " '" + convertToString(a) + '\'';
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        if (otherType.typeCode == 0 || otherType.isCharacterType()) {
            return true;
        }

        if (!otherType.isDateTimeType()) {
            return false;
        }

        // a DATE has no time of day, and a TIME no date
        return !(typeCode == 91 && otherType.typeComparisonGroup == 92
                 || typeComparisonGroup == 92 && otherType.typeCode == 91);
    }

    @Override
    public Type getAggregateType(Type other) {
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.isCharacterType()) {
            return this;
        }

        if (!other.isDateTimeType()) {
            throw com.alvitra.ds.error.Error.error(5562);
        }

        // Equal codes keep the larger scale. Two different TIME kinds give TIME WITH TIME ZONE,
        // and TIME mixed with a date type throws 5562. Otherwise the result is TIMESTAMP, WITH
        // TIME ZONE if either side is zoned; for example, TIMESTAMP(3) with TIMESTAMP(6) WITH TIME
        // ZONE gives the shared TIMESTAMP WITH TIME ZONE at scale 6.
        if (typeCode == other.typeCode) {
            return scale >= other.scale ? this : other;
        }

        if (typeComparisonGroup == 92 && other.typeComparisonGroup == 92) {
            return getDateTimeType(94, Math.max(scale, other.scale));
        }

        if (typeComparisonGroup == 92 || other.typeComparisonGroup == 92) {
            throw com.alvitra.ds.error.Error.error(5562);
        }

        int type = typeCode == 95 || other.typeCode == 95 ? 95 : 93;

        return getDateTimeType(type, Math.max(scale, other.scale));
    }

    /**
     * A datetime plus or minus an interval (OpTypes 32, 33) is of this type; the difference of two
     * datetimes is a DAY TO SECOND interval.
     */
    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if ((operation == 32 || operation == 33) && other.isIntervalType()) {
            return this;
        }

        // Subtracting two datetimes gives the shared DAY TO SECOND interval. Any other operand
        // with operation 32 or 33, including adding two datetimes, throws 5563, and other
        // operations fall back to getAggregateType.
        if (operation == 33 && other.isDateTimeType()) {
            return SQL_INTERVAL_DAY_TO_SECOND;
        }

        if (operation != 32 && operation != 33) {
            return getAggregateType(other);
        }

        throw com.alvitra.ds.error.Error.error(5563);
    }
}
