/*
 * Supplies Jackson serializers and deserializers for java.util.Date and the java.sql Time, Date
 * and Timestamp types in three families: Default* classes using toString/valueOf or epoch
 * milliseconds, classes driven by a given SimpleDateFormat, and OldFabricStyle* classes that write
 * a value plus a timezone object when type information is requested. The format-driven classes and
 * the static helpers share SimpleDateFormat instances cached in formatsMap, and because
 * SimpleDateFormat is not thread-safe, each use locks on the instance. The Timestamp and Date
 * deserializers go through parseDateOrTimestampToMillis. It accepts raw numeric milliseconds, or
 * tries the caller's format and then two ISO patterns, switching to GMT-based patterns when the
 * string ends in a timezone.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.alvitra.ds.lib.DataspaceDateTime;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date/Time JSON serializers.
 */
public class JsonDateTimeSerializers {

    /**
     * Cache of formats keyed by pattern and timezone.
     * Callers synchronize on the cached instances.
     */
    private static final ConcurrentHashMap<String, SimpleDateFormat> formatsMap = new ConcurrentHashMap<>();

    /**
     * Create a new SimpleDateFormat instance using the given pattern string. 
     * SimpleDateFormat instances are created only once for each timezone for each pattern
     * and are subsequently returned from a cache. Because of this, synchronization is
     * required on these instances.
     */
    public static SimpleDateFormat createSimpleDateFormat(String format) {
        // The key joins the pattern with the string form of the current DataspaceDateTime
        // timezone, so a change of that timezone gets a separate cached instance instead of
        // retuning one that other threads may hold; computeIfAbsent builds at most one instance
        // per key, even under concurrent calls.
        return formatsMap.computeIfAbsent(
                format + "-" + DataspaceDateTime.getTimezone(),
                k -> {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
                    // This zone applies to formatting, and to parsing of strings that carry no
                    // zone of their own.
                    simpleDateFormat.setTimeZone(DataspaceDateTime.getTimezone());
                    return simpleDateFormat;
                });
    }
    
    /**
     * Create a new SimpleDateFormat instance in the GMT timezone using the given pattern string. 
     * SimpleDateFormat instances are created only once for each pattern
     * and are subsequently returned from a cache. Because of this, synchronization is
     * required on these instances.
     */
    public static SimpleDateFormat createSimpleDateFormatInUtc(String format) {
        // The "-GMT" suffix keeps these entries apart from local-timezone entries of the same
        // pattern in the shared map; parseDateOrTimestampToMillis and formatDateOrTimestampMillis
        // both draw from here.
        return formatsMap.computeIfAbsent(
                format + "-GMT",
                k -> {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    return simpleDateFormat;
                });
    }
    
    /**
     * Writes Time.toString, the hh:mm:ss form that DefaultSqlTimeDeserializer reads back with
     * Time.valueOf.
     */
    public static class DefaultSqlTimeSerializer extends StdScalarSerializer<java.sql.Time> {
        public DefaultSqlTimeSerializer() {
            super(java.sql.Time.class);
        }
        
        @Override
        public void serialize(java.sql.Time value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeString(value.toString());
        }
    }
    
    public static class DefaultSqlTimeDeserializer extends StdScalarDeserializer<java.sql.Time> {
        public DefaultSqlTimeDeserializer() {
            super(java.sql.Time.class);
        }

        @Override
        public java.sql.Time deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            // Time.valueOf accepts only hh:mm:ss; any other text throws IllegalArgumentException
            // directly rather than a Jackson mapping exception.
            return java.sql.Time.valueOf(jp.getValueAsString());
        }
        
    }
    
    /**
     * Writes Date.toString, the yyyy-mm-dd form that DefaultSqlDateDeserializer reads back with
     * Date.valueOf.
     */
    public static class DefaultSqlDateSerializer extends StdScalarSerializer<java.sql.Date> {
        public DefaultSqlDateSerializer() {
            super(java.sql.Date.class);
        }
        
        @Override
        public void serialize(java.sql.Date value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeString(value.toString());
        }
    }
    
    public static class DefaultSqlDateDeserializer extends StdScalarDeserializer<java.sql.Date> {
        public DefaultSqlDateDeserializer() {
            super(java.sql.Time.class);
        }

        @Override
        public java.sql.Date deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
            // IllegalArgumentException for anything else.
            return java.sql.Date.valueOf(jp.getValueAsString());
        }        
    }
    
    public static class DefaultSqlTimestampSerializer extends StdScalarSerializer<java.sql.Timestamp> {
        public DefaultSqlTimestampSerializer() {
            super(java.sql.Timestamp.class);
        }
        
        @Override
        public void serialize(java.sql.Timestamp value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Timestamps are written as epoch milliseconds, a JSON number;
            // parseDateOrTimestampToMillis hands numeric tokens back unchanged, so the value
            // round-trips, though nanoseconds below one millisecond are not carried.
            jgen.writeNumber(value.getTime());
        }
    }
    
    public static class DefaultSqlTimestampDeserializer extends StdScalarDeserializer<java.sql.Timestamp> {
        public DefaultSqlTimestampDeserializer() {
            super(java.sql.Timestamp.class);
        }

        @Override
        public java.sql.Timestamp deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            try {
                // With a null format, a string value is tried only against the two ISO patterns; a
                // numeric token is taken as epoch milliseconds.
                return new java.sql.Timestamp(parseDateOrTimestampToMillis(jp, null));
            } catch (ParseException exception) {
                // The ParseException reported is the one from the last pattern tried.
                throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to Timestamp. " + exception.toString());
            }
        }
    }
    
    public static class DefaultDateSerializer extends StdScalarSerializer<java.util.Date> {
        /**
         * The constructor is protected, so instances come only from subclasses or code in this
         * package.
         */
        protected DefaultDateSerializer() {
            super(java.util.Date.class);
        }
        
        @Override
        public void serialize(java.util.Date value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Same numeric epoch-millisecond output as DefaultSqlTimestampSerializer, read back by
            // DefaultDateDeserializer.
            jgen.writeNumber(value.getTime());
        }
    }
    
    public static class DefaultDateDeserializer extends StdScalarDeserializer<java.util.Date> {
        public DefaultDateDeserializer() {
            super(java.util.Date.class);
        }

        @Override
        public java.util.Date deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            try {
                return new java.util.Date(parseDateOrTimestampToMillis(jp, null));
            } catch (ParseException exception) {
                throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to Date. " + exception.toString());
            }
        }
    }
    
    public static class SqlTimeSerializer extends StdScalarSerializer<java.sql.Time> {
        /**
         * Expected to be a shared cached SimpleDateFormat, which is why every use below locks on
         * it.
         */
        private SimpleDateFormat format;
        public SqlTimeSerializer(SimpleDateFormat format) {
            super(java.sql.Time.class);
            this.format = format;
        }
        @Override
        public void serialize(java.sql.Time value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Locking on the instance itself serializes this call with every other user of the
            // same cached format, including the static helpers at the end of this class.
            synchronized (format) {
                jgen.writeString(format.format(value));
            }
        }
    }

    public static class SqlTimeDeserializer extends StdScalarDeserializer<java.sql.Time> {
        private SimpleDateFormat format;

        public SqlTimeDeserializer(SimpleDateFormat format) {
            super(java.sql.Time.class);
            this.format = format;
        }

        @Override
        public java.sql.Time deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            synchronized (format) {
                try {
                    // SimpleDateFormat.parse reads from the start of the string and ignores text
                    // after the pattern, so trailing characters do not cause a failure.
                    return new java.sql.Time(format.parse(jp.getValueAsString()).getTime());
                } catch (ParseException exception) {
                    // Only the pattern is reported; the ParseException detail is dropped.
                    throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to Time in format '" + format.toPattern() + "'.");
                }
            }
        }
    }

    public static class SqlDateSerializer extends StdScalarSerializer<java.sql.Date> {
        private SimpleDateFormat format;
        public SqlDateSerializer(SimpleDateFormat format) {
            super(java.sql.Date.class);
            this.format = format;
        }
        @Override
        public void serialize(java.sql.Date value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            synchronized (format) {
                jgen.writeString(format.format(value));
            }
        }
    }

    public static class SqlDateDeserializer extends StdScalarDeserializer<java.sql.Date> {
        private SimpleDateFormat format;

        public SqlDateDeserializer(SimpleDateFormat format) {
            super(java.sql.Time.class);
            this.format = format;
        }

        @Override
        public java.sql.Date deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            synchronized (format) {
                try {
                    return new java.sql.Date(format.parse(jp.getValueAsString()).getTime());
                } catch (ParseException exception) {
                    throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to java.sql.Date in format '" + format.toPattern() + "'");
                }
            }
        }
    }

    public static class SqlTimestampSerializer extends StdScalarSerializer<java.sql.Timestamp> {
        private SimpleDateFormat format;
        public SqlTimestampSerializer(SimpleDateFormat format) {
            super(java.sql.Timestamp.class);
            this.format = format;
        }
        @Override
        public void serialize(java.sql.Timestamp value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            synchronized (format) {
                // formatDateOrTimestampMillis may switch to a GMT copy of this pattern and locks
                // that copy inside this lock, so the locks are taken in the order format, then GMT
                // copy.
                jgen.writeString(formatDateOrTimestampMillis(value.getTime(), format));
            }
        }
    }

    public static class SqlTimestampDeserializer extends StdScalarDeserializer<java.sql.Timestamp> {
        private SimpleDateFormat format;

        public SqlTimestampDeserializer(SimpleDateFormat format) {
            super(java.sql.Timestamp.class);
            this.format = format;
        }

        @Override
        public java.sql.Timestamp deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            synchronized (format) {
                try {
                    // A numeric token bypasses the format and is taken as epoch milliseconds; a
                    // string is tried against format first, then the ISO fallbacks.
                    return new java.sql.Timestamp(parseDateOrTimestampToMillis(jp, format));
                } catch (ParseException exception) {
                    throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to java.sql.Timestamp in format '" + format.toPattern() + "'");
                }
            }
        }
    }

    public static class DateSerializer extends StdScalarSerializer<java.util.Date> {
        private SimpleDateFormat format;
        public DateSerializer(SimpleDateFormat format) {
            super(java.util.Date.class);
            this.format = format;
        }
        @Override
        public void serialize(java.util.Date value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            synchronized (format) {
                // Gets the same quoted-'Z' handling as SqlTimestampSerializer, including the
                // nested lock.
                jgen.writeString(formatDateOrTimestampMillis(value.getTime(), format));
            }
        }
    }

    public static class DateDeserializer extends StdScalarDeserializer<java.util.Date> {
        private SimpleDateFormat format;

        public DateDeserializer(SimpleDateFormat format) {
            super(java.util.Date.class);
            this.format = format;
        }

        @Override
        public java.util.Date deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            synchronized (format) {
                try {
                    return new java.util.Date(parseDateOrTimestampToMillis(jp, format));
                } catch (ParseException exception) {
                    throw ctxt.mappingException("Cannot parse value '" + jp.getValueAsString() + "' to java.util.Date in format '" + format.toPattern() + "'");
                }
            }
        }
    }

    /**
     * Reads what AbstractOldFabricStyleSerializer writes: either a bare string, or an object with
     * "value" and "tz" string fields, possibly alongside other fields such as a type property.
     */
    public abstract static class AbstractOldFabricStyleDeserializer<T> extends StdScalarDeserializer<T> {
        
        protected AbstractOldFabricStyleDeserializer(Class<?> vc) {
            super(vc);
        }
        
        /**
         * Expects the parser to be already inside the object on its first field name, or on a bare
         * string token. Each recognised field consumes its name and value and moves on, so the
         * loop stops on the first token that is not a field name. Example: for
         * {"value":"v","tz":"+0100"} both fields are read, the loop exits on END_OBJECT, and the
         * subclass receives "v" and "GMT+0100".
         */
        protected long deserializeToMilliseconds(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            // valeur et timezone
            String value = null;
            String timezone = null;
            JsonToken token;
            while ((token = jp.getCurrentToken()) == JsonToken.FIELD_NAME) {
                if ("value".equals(jp.getCurrentName())) {
                    token = jp.nextToken();
                    // A non-string "value" fails at once rather than being converted.
                    if (token != JsonToken.VALUE_STRING) throw ctxt.wrongTokenException(jp, JsonToken.VALUE_STRING, "value");
                    value = jp.getValueAsString();
                    jp.nextToken();
                } else if ("tz".equals(jp.getCurrentName())) {
                    token = jp.nextToken();
                    if (token != JsonToken.VALUE_STRING) throw ctxt.wrongTokenException(jp, JsonToken.VALUE_STRING, "tz");
                    timezone = jp.getValueAsString();
                    jp.nextToken();
                } else {
                    // skip an unknown field together with its value
                    jp.nextToken();
                    // skipChildren moves to the matching end token when the value is an object or
                    // array and does nothing for a scalar; the following nextToken then lands on
                    // the next field name or END_OBJECT.
                    jp.skipChildren();
                    jp.nextToken();
                }
            }
            // A bare string token is the output of plain serialize: the loop never ran and tz
            // stays null.
            if (token == JsonToken.VALUE_STRING) {
                // cas où la valeur est encore considérée comme la valeur seule, pas comme une structure (fin d'objet après valeur).
                value = jp.getValueAsString();
            } else if (token != JsonToken.END_OBJECT) {
                throw ctxt.wrongTokenException(jp, JsonToken.VALUE_STRING, "value or tz or end object expected");
            }
            // An object holding only "tz", only unknown fields, or nothing at all ends here.
            if (value == null) throw ctxt.mappingException("Value is no specified.");
            try {
                // An offset such as "+0100" becomes "GMT+0100"; any exception from the subclass,
                // runtime ones included, is rethrown as a mapping exception that carries only its
                // message.
                return doDeserializeToMilliseconds(value, timezone == null ? null : "GMT" + timezone);
            } catch (Exception e) {
                throw ctxt.mappingException(e.getMessage());
            }
        }

        /**
         * Subclasses turn the value string into epoch milliseconds; timezone is null when no "tz"
         * field was present.
         */
        protected abstract long doDeserializeToMilliseconds(String value, String timezone) throws ParseException;
    }
    
    public abstract static class AbstractOldFabricStyleSerializer<T> extends StdScalarSerializer<T> {

        final static String timezonePattern = "Z";
        /**
         * With pattern "Z" and no zone set, this renders the JVM default zone's RFC 822 offset,
         * such as "+0100"; one instance is shared by every subclass.
         */
        final static SimpleDateFormat timezoneFormat = new SimpleDateFormat(timezonePattern);
        
        protected AbstractOldFabricStyleSerializer(Class<T> t) {
            super(t);
        }
        
        /**
         * The offset is computed at the value's own instant, so it follows the default zone's
         * daylight-saving changes.
         */
        protected String getTimeZoneOf(java.util.Date value) {
            // format for timezone is not thread safe.
            synchronized (timezoneFormat) {
                return timezoneFormat.format(value);
            }
        }
        
        /**
         * typeSer.typeId is used only for the type property name; the object, the type id and both
         * fields are written by hand, giving one flat object with the type id first.
         */
        protected void doSerializeWithType(String value, String timezone, Object object, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer)
                throws IOException, JsonProcessingException {
            // format : {"<type property>":"<type id>", "value":"dateOrTimeStamp", "tz":"timezone"}
            WritableTypeId typeId = typeSer.typeId(object, JsonToken.START_OBJECT);
            jgen.writeStartObject();
            jgen.writeFieldName(typeId.asProperty);
            jgen.writeString(typeSer.getTypeIdResolver().idFromValue(object));
            jgen.writeFieldName("value");
            jgen.writeString(value);
            jgen.writeFieldName("tz");
            jgen.writeString(timezone);
            jgen.writeEndObject();
        }        
    }
    
    public static class OldFabricStyleSqlTimestampSerializer extends AbstractOldFabricStyleSerializer<java.sql.Timestamp> {
        public OldFabricStyleSqlTimestampSerializer() {
            super(java.sql.Timestamp.class);
        }
        @Override
        public void serialize(Timestamp value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Without type information, only the string is written, and the deserializer reads it
            // back with no timezone.
            jgen.writeString(DataspaceDateTime.getSqlTimestampString(value));
        }
        @Override
        public void serializeWithType(Timestamp value, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer)
                throws IOException, JsonProcessingException {
            // The value string comes from DataspaceDateTime, while the tz field uses the JVM
            // default zone via getTimeZoneOf.
            doSerializeWithType(DataspaceDateTime.getSqlTimestampString(value), getTimeZoneOf(value), value, jgen, provider, typeSer);
        }
    }
    
    public static class OldFabricStyleSqlTimestampDeserializer extends AbstractOldFabricStyleDeserializer<java.sql.Timestamp> {
        public OldFabricStyleSqlTimestampDeserializer() {
            super(java.sql.Timestamp.class);
        }

        @Override
        public java.sql.Timestamp deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            return new Timestamp(deserializeToMilliseconds(jp, ctxt));
        }

        @Override
        protected long doDeserializeToMilliseconds(String value, String timezone) {
            // Exceptions from this call become mapping exceptions in deserializeToMilliseconds.
            return DataspaceDateTime.getSqlTimestampMilliseconds(value, timezone);
        }        
    }
    
    public static class OldFabricStyleDateSerializer extends AbstractOldFabricStyleSerializer<java.util.Date> {
        /**
         * Package-private constructor, so only code in this package can create this serializer.
         */
        OldFabricStyleDateSerializer() {
            super(java.util.Date.class);
        }
        @Override
        public void serialize(java.util.Date value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeString(DataspaceDateTime.getJavaDateTimeString(value));
        }
        @Override
        public void serializeWithType(java.util.Date value, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer)
                throws IOException, JsonProcessingException {
            doSerializeWithType(DataspaceDateTime.getJavaDateTimeString(value), getTimeZoneOf(value), value, jgen, provider, typeSer);
        }
    }
    
    public static class OldFabricStyleDateDeserializer extends AbstractOldFabricStyleDeserializer<java.util.Date> {
        OldFabricStyleDateDeserializer() {
            super(java.util.Date.class);
        }

        @Override
        public java.util.Date deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            return  new java.util.Date(super.deserializeToMilliseconds(jp, ctxt));
        }

        @Override
        protected long doDeserializeToMilliseconds(String value, String timezone) throws ParseException {
            return DataspaceDateTime.getJavaDateMilliseconds(value, timezone);
        }        
    }

    /**
     * Named-zone suffix: two to five capitals such as "CET", or "GMT" with a signed hh:mm or hhmm
     * offset; a lone trailing "Z" does not qualify and falls to timezonePatternISO8601_X_1.
     */
    private static Pattern timezonePatternGeneral_z = Pattern.compile(".*([A-Z]{2,5}|GMT[+-]\\d{2}:?\\d{2})$");
    /**
     * "Z" or a signed two-digit hour offset, parsed with a single X.
     */
    private static Pattern timezonePatternISO8601_X_1 = Pattern.compile(".*(Z|[+-]\\d{2})$");
    /**
     * Signed hhmm offset, parsed with XX.
     */
    private static Pattern timezonePatternISO8601_X_2 = Pattern.compile(".*([+-]\\d{2}\\d{2})$");
    /**
     * Signed hh:mm offset, parsed with XXX.
     */
    private static Pattern timezonePatternISO8601_X_3 = Pattern.compile(".*([+-]\\d{2}:\\d{2})$");
    /**
     * Group 2 holds one to three digits after the first three fractional digits; replacing with
     * groups 1 and 3 keeps the milliseconds and drops the rest, so "10:11:12.123456" becomes
     * "10:11:12.123".
     */
    private static Pattern microsecondsPattern = Pattern.compile("(.*:.*\\.\\d{3})(\\d{1,3})(.*)$");
    private static final String ISO_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	
	/**
	 * Returns (Java) date or SQL timestamp in milliseconds. Numeric JSON values are
	 * returned as they are.
	 * 
	 * @param jp the jackson JSON parser
	 * @param format SimpleDateFormat to be used for parsing
	 * @return the time in milliseconds
	 * @throws IOException on I/O error parsing JSON
	 */
    public static long parseDateOrTimestampToMillis(final JsonParser jp, SimpleDateFormat format) throws IOException, ParseException {
        // Integer and floating numeric tokens alike are read with getLongValue and treated as
        // epoch milliseconds, with no format involved.
        if (jp.currentToken().isNumeric()) {
            return jp.getLongValue();
        }
        return parseDateOrTimestampToMillis(jp.getValueAsString(), format);
    }

    /**
	 * Returns (Java) date or SQL timestamp in milliseconds. This method uses cache for SimpleDateFormat.
	 * 
	 * @param stringValue the Timestamp or Date JSON String to be parsed
	 * @param format SimpleDateFormat for parsing, <code>null</code> if no special format
	 * @return the time in milliseconds
	 * @throws IOException on I/O error parsing JSON
	 */
	public static long parseDateOrTimestampToMillis(String stringValue, SimpleDateFormat format) throws IOException, ParseException {

	    // The reference string has 14 characters, and only longer values are checked for a zone
	    // suffix; this keeps a plain yyyy-MM-dd value, whose "-dd" ending fits the signed
	    // two-digit offset pattern, from being read as zoned.
	    final int minTimestampLength = "1.1.1970 00:00".length();

	    // Each later flag is tested only when every earlier one failed, in the order named zone,
	    // hh:mm, hhmm, hh, so at most one flag is true; "GMT+01:00" is therefore taken as a named
	    // zone, never as XXX.
	    boolean timezonePatternGeneral_z_match = stringValue.length() > minTimestampLength && timezonePatternGeneral_z.matcher(stringValue).matches();
        boolean timezonePatternISO8601_X_3_match= !timezonePatternGeneral_z_match && stringValue.length() > minTimestampLength && timezonePatternISO8601_X_3.matcher(stringValue).matches();
	    boolean timezonePatternISO8601_X_2_match = !timezonePatternGeneral_z_match && !timezonePatternISO8601_X_3_match && stringValue.length() > minTimestampLength && timezonePatternISO8601_X_2.matcher(stringValue).matches();
	    boolean timezonePatternISO8601_X_1_match = !timezonePatternGeneral_z_match && !timezonePatternISO8601_X_2_match && !timezonePatternISO8601_X_3_match && stringValue.length() > minTimestampLength && timezonePatternISO8601_X_1.matcher(stringValue).matches();

        // Stripping must precede parsing because the S field reads all its digits as a millisecond
        // count: ".123456" would add 123456 ms, about two minutes, instead of 123 ms.
        Matcher microsecondsMatcher = microsecondsPattern.matcher(stringValue);
        if (microsecondsMatcher.matches()) {
            stringValue = microsecondsMatcher.replaceAll("$1$3");
        }
	    
	    // Slot 0 stays null when no format was given; slots 1 and 2 are always filled in both
	    // branches.
	    SimpleDateFormat[] formats = new SimpleDateFormat[3]; // tried in order: given format, ISO timestamp, ISO date

	    if (timezonePatternGeneral_z_match || timezonePatternISO8601_X_1_match || timezonePatternISO8601_X_2_match || timezonePatternISO8601_X_3_match) {
	        // when timezone is specified - parse with a matching timezone pattern
	        String[] patterns = new String[3];
	        
	        // Trailing X, Z and " z" markers are cut from the caller's pattern so that the zone
	        // style actually found in the value can be appended; "yyyy-MM-dd HH:mm:ssXXX" becomes
	        // "yyyy-MM-dd HH:mm:ss", then gains "XX" when the value ends in "+0100". A pattern
	        // ending in a bare "z" or a quoted 'Z' keeps its ending.
	        if (format != null) {
	            String pattern = format.toPattern();
	            while (pattern.endsWith("X")) {
	                pattern = pattern.substring(0, pattern.length() - 1);
	            }
	            while (pattern.endsWith("Z")) {
	                pattern = pattern.substring(0, pattern.length() - 1);
	            }
	            while (pattern.endsWith(" z")) {
	                pattern = pattern.substring(0, pattern.length() - 2);
	            }
	            patterns[0] = pattern;
	        }
	        patterns[1] = ISO_TIMESTAMP_FORMAT;
	        patterns[2] = ISO_DATE_FORMAT;
	
	        for (int i = 0; i < patterns.length; i++) {
	            // A null slot 0 is skipped, leaving the ISO patterns only.
	            if (patterns[i] != null) {
	                if (timezonePatternISO8601_X_1_match) {
	                    // GMT is only the instance's default zone; the offset or zone name parsed
	                    // from the value decides the instant.
	                    formats[i] = createSimpleDateFormatInUtc(patterns[i] + "X");
	                } else if (timezonePatternISO8601_X_2_match) {
	                    formats[i] = createSimpleDateFormatInUtc(patterns[i] + "XX");
	                } else if (timezonePatternISO8601_X_3_match) {
	                    formats[i] = createSimpleDateFormatInUtc(patterns[i] + "XXX");
	                } else {
	                    // The named-zone style expects a space before the zone, as in "... CET" or
	                    // "... GMT+01:00".
	                    formats[i] = createSimpleDateFormatInUtc(patterns[i] + " z");
	                }
	            }
	        }
	    } else {
            // without timezone - parse without timezone
    	    if (format != null) {
                // The caller's format is used unchanged, with whatever zone it was built in, while
                // the ISO fallbacks use the DataspaceDateTime timezone.
                formats[0] = format;
            }
            formats[1] = createSimpleDateFormat(ISO_TIMESTAMP_FORMAT);
            formats[2] = createSimpleDateFormat(ISO_DATE_FORMAT);
	    }

        // The first format that parses wins; when all fail, the last one's exception is thrown,
        // which is never null because slots 1 and 2 are always set.
        ParseException exception = null;
		for (SimpleDateFormat f : formats) {
		    if (f != null) {
		        try {
		            synchronized (f) {
                        // Trying the ISO timestamp before the ISO date matters: parse ignores
                        // trailing text, so the date pattern would accept a value with ".SSS" and
                        // drop its milliseconds, whereas a value without a fraction fails the
                        // timestamp pattern and reaches the date pattern.
                        return f.parse(stringValue).getTime();
                    }
                } catch (ParseException e) {
                    exception = e;
                }
		    }
		}
		throw exception;
	}
	
	/**
	 * Format a Timestamp or Date using the specified format. If this format pattern
	 * ends with a quoted 'Z', an instance of SimpleDateFormat set to the GMT timezone is used.
	 */
	public static String formatDateOrTimestampMillis(long millis, SimpleDateFormat format) {
	    // A quoted 'Z' is literal text that claims UTC, so the value is rendered through a GMT
	    // instance of the same pattern; "yyyy-MM-dd'T'HH:mm:ss'Z'" then prints UTC wall time
	    // rather than time in the format's own zone.
	    if (format.toPattern().endsWith("'Z'")) {
	        SimpleDateFormat formatInUtc = createSimpleDateFormatInUtc(format.toPattern());
            synchronized (formatInUtc) {
                // Timestamp is a java.util.Date subclass, so format accepts it; only its
                // millisecond value is used.
                return formatInUtc.format(new Timestamp(millis));
            }
        } else {
            synchronized (format) {
                return format.format(new Timestamp(millis));
            }
        }
	}
	
	/**
	 * Rejects null and any pattern containing "mi" in any letter case, quoted text included, as in
	 * "HH:MI", since SimpleDateFormat writes minutes as mm; otherwise returns normally.
	 */
	public static void validJavaDateFormatOrThrowException(String format) {
	    if (format == null) {
	        throw new IllegalArgumentException("Format is null");
	    }
	    if (format.toLowerCase().indexOf("mi") >=0) {
	        throw new IllegalArgumentException("Invalid mask MI specified in Java Datetime format " + format);
	    }
	    
	}
}
