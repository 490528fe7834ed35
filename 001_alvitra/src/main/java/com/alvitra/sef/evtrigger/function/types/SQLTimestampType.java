/*
 * Converts values to java.sql.Timestamp and orders them, in the same way the SQL date type handles
 * dates. convertValue returns Timestamp instances as they are and parses anything else from its
 * toString() text with Timestamp.valueOf. canConvert limits the allowed source kinds, and the
 * ordering validators delegate to it. The comparison methods refuse null operands, convert both
 * sides and compare getTime() values. getDefaultInitializer produces Java source text that
 * rebuilds a timestamp from a string.
 */
package com.alvitra.sef.evtrigger.function.types;

import java.sql.Timestamp;

public class SQLTimestampType extends AbstractType<Timestamp>
{
    SQLTimestampType()
    {
        super(Types.SQL_TIMESTAMP);
    }

    public Timestamp convertValue(Object value, Type<?> valueType)
        throws ValueConversionException
    {
        if (value == null)
        {
            return null;
        }

        // An existing Timestamp is returned as the same object, so its nanosecond part is kept.
        if (value instanceof Timestamp)
        {
            return (Timestamp)value;
        }
        try
        {
            // Timestamp.valueOf expects the JDBC form date, a space, then hours:minutes:seconds
            // with optional fractional seconds; a date alone throws IllegalArgumentException,
            // which becomes a ValueConversionException.
            return Timestamp.valueOf(value.toString());
        }
        catch (IllegalArgumentException exception)
        {
            throw valueConversionException(value, valueType, exception);
        }
    }

    public void canConvert(Type<?> typeFrom)
        throws TypeConversionException
    {
        // The same kind passes at once; otherwise only null, string and object sources pass, so a
        // SQL_DATE or DATE source is rejected at validation time.
        if (typeFrom.getType() == getType())
        {
            return;
        }

        switch (typeFrom.getType())
        {
            case NULLTYPE:
            case STRING:
            case SQL_TIMESTAMP:
            case OBJECT:
                return;
            default:
                throw typeConversionException(typeFrom, this);
        }
    }

    public boolean lessthan(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        // Without this check convertValue would return null and getTime() would throw a
        // NullPointerException.
        if (value1 == null || value2 == null)
        {
            throw new ValueConversionException("Null values not allowed in '<' condition.");
        }

        Timestamp timestamp1 = convertValue(value1, type1);
        Timestamp date2 = convertValue(value2, type2);

        // getTime() keeps only whole milliseconds, so two timestamps that differ only below one
        // millisecond compare as equal in every one of these methods.
        return timestamp1.getTime() < date2.getTime();
    }

    public boolean greaterthan(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        if (value1 == null || value2 == null)
        {
            throw new ValueConversionException("Null values not allowed in '>' condition.");
        }

        Timestamp date1 = convertValue(value1, type1);
        Timestamp date2 = convertValue(value2, type2);

        return date1.getTime() > date2.getTime();
    }

    public boolean lessthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        if (value1 == null || value2 == null)
        {
            throw new ValueConversionException("Null values not allowed in '<= condition.");
        }

        Timestamp date1 = convertValue(value1, type1);
        Timestamp date2 = convertValue(value2, type2);

        return date1.getTime() <= date2.getTime();
    }

    public boolean greaterthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        if (value1 == null || value2 == null)
        {
            throw new ValueConversionException("Null values not allowed in '>=' condition.");
        }

        Timestamp date1 = convertValue(value1, type1);
        Timestamp date2 = convertValue(value2, type2);

        return date1.getTime() >= date2.getTime();
    }

    /**
     * The four ordering validators accept exactly the kinds canConvert accepts.
     */
    public void validateLessthan(Type<?> type)
        throws TypeConversionException
    {
        canConvert(type);
    }

    public void validateGreaterthan(Type<?> type)
        throws TypeConversionException
    {
        canConvert(type);
    }

    public void validateLessthanOrEquals(Type<?> type)
        throws TypeConversionException
    {
        canConvert(type);
    }

    public void validateGreaterthanOrEquals(Type<?> type)
        throws TypeConversionException
    {
        canConvert(type);
    }

    protected String onEscapeValue(Object value)
    {
        if (value instanceof java.util.Date)
        {
            return "'" + toString(value) + "'";
        }
        return "'" + toString(value) + "'";
    }

    protected String onToString(Object value)
    {
        return value.toString();
    }

    public String getJavaClassName()
    {
        return Timestamp.class.getName();
    }

    /**
     * Returns null when there is no default, otherwise Java source text.
     */
    public String getDefaultInitializer(String defaultValue)
    {
        if (defaultValue == null)
        {
            return null;
        }
        // A default of X becomes java.sql.Timestamp.valueOf("X"), with the default text placed
        // between the quotes unchanged.
        return getJavaClassName() + ".valueOf(\"" + defaultValue + "\")";
    }
}
