/*
 * Converts values to java.sql.Date and orders them for the trigger function type system.
 * convertValue returns Date instances as they are and parses any other value from its toString()
 * text. canConvert decides, from types alone, which source kinds are allowed, and each validate
 * method for an ordering operator delegates to it, so a comparison accepts exactly the kinds
 * conversion accepts. The four comparison methods reject null operands, convert both sides, then
 * compare millisecond values. getDefaultInitializer produces Java source text that rebuilds a date
 * from a string.
 */
package com.alvitra.sef.evtrigger.function.types;

import java.sql.Date;

public class SQLDateType extends AbstractType<Date>
{
    SQLDateType()
    {
        super(Types.SQL_DATE);
    }

    public Date convertValue(Object value, Type<?> valueType)
        throws ValueConversionException
    {
        if (value == null)
        {
            return null;
        }

        // A value that is already a java.sql.Date is handed back as the same object, without going
        // through its text.
        if (value instanceof Date)
        {
            return (Date)value;
        }
        try
        {
            // Date.valueOf only accepts the JDBC form year-month-day with hyphens; any other text
            // throws IllegalArgumentException, which is rethrown as a ValueConversionException
            // through the inherited helper.
            return Date.valueOf(value.toString());
        }
        catch (IllegalArgumentException exception)
        {
            throw valueConversionException(value, valueType, exception);
        }
    }

    public void canConvert(Type<?> typeFrom)
        throws TypeConversionException
    {
        // A source of the same kind passes at once; otherwise only null, string and object sources
        // pass, and every other kind, DATE and SQL_TIMESTAMP included, is rejected.
        if (typeFrom.getType() == getType())
        {
            return;
        }

        switch (typeFrom.getType())
        {
            case NULLTYPE:
            case STRING:
            case SQL_DATE:
            case OBJECT:
                return;
            default:
                throw typeConversionException(typeFrom, this);
        }
    }

    public boolean lessthan(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        // Checked first because convertValue maps null to null, and getTime() on that result would
        // throw a NullPointerException instead of this message.
        if (value1 == null || value2 == null)
        {
            throw new ValueConversionException("Null values not allowed in '<' condition.");
        }

        Date date1 = convertValue(value1, type1);
        Date date2 = convertValue(value2, type2);

        // Both sides are reduced to milliseconds since the epoch, so the order follows time and
        // not the text the values came from.
        return date1.getTime() < date2.getTime();
    }

    public boolean greaterthan(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        if (value1 == null || value2 == null)
        {
            throw new ValueConversionException("Null values not allowed in '>' condition.");
        }

        Date date1 = convertValue(value1, type1);
        Date date2 = convertValue(value2, type2);

        return date1.getTime() > date2.getTime();
    }

    public boolean lessthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        if (value1 == null || value2 == null)
        {
            throw new ValueConversionException("Null values not allowed in '<= condition.");
        }

        Date date1 = convertValue(value1, type1);
        Date date2 = convertValue(value2, type2);

        return date1.getTime() <= date2.getTime();
    }

    public boolean greaterthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        if (value1 == null || value2 == null)
        {
            throw new ValueConversionException("Null values not allowed in '>=' condition.");
        }

        Date date1 = convertValue(value1, type1);
        Date date2 = convertValue(value2, type2);

        return date1.getTime() >= date2.getTime();
    }

    public void validateLessthan(Type<?> type)
        throws TypeConversionException
    {
        // Ordering validation is the conversion check, so a kind that canConvert rejects can't be
        // used with '<', '>', '<=' or '>='.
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
        return java.sql.Date.class.getName();
    }

    /**
     * Returns Java source text, or null when there is no default.
     */
    public String getDefaultInitializer(String defaultValue)
    {
        if (defaultValue == null)
        {
            return null;
        }
        // A default of X becomes java.sql.Date.valueOf("X"); the default text is placed between
        // the quotes unchanged.
        return getJavaClassName() + ".valueOf(\"" + defaultValue + "\")";
    }
}
