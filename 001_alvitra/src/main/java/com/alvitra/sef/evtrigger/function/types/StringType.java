/*
 * Converts values of many kinds to String and supports '+' as concatenation. convertValue passes
 * strings through and formats java.util.Date values, including the SQL date subclasses, with the
 * DATE type's formatting. Every other value uses its own toString(). canConvert lists the source
 * kinds accepted at validation time, and validateSum delegates to it, so concatenation accepts the
 * same kinds.
 */
package com.alvitra.sef.evtrigger.function.types;

import java.util.Date;

public class StringType extends AbstractType<String>
{
    StringType()
    {
        super(Types.STRING);
    }

    public String convertValue(Object value, Type<?> type)
        throws ValueConversionException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof String)
        {
            return (String)value;
        }
        // Because java.sql.Date and Timestamp extend java.util.Date, they also take this branch
        // rather than their own toString().
        if (value instanceof Date)
        {
            return TypeFactory.DATE.toString(value);
        }
        return value.toString();
    }

    public void canConvert(Type<?> typeFrom)
        throws TypeConversionException
    {
        if (typeFrom.getType() == getType())
        {
            return;
        }

        // Scalars, date kinds, null, object, semantic, enum, event and void sources are accepted;
        // collection, table and queue kinds fall to the default and are rejected.
        switch (typeFrom.getType())
        {
            case STRING:
            case INT:
            case SHORT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BIGDECIMAL:
            case BIGINT:
            case BYTE:
            case BOOLEAN:
            case CHAR:
            case DATE:
            case SQL_DATE:
            case SQL_TIMESTAMP:

            case NULLTYPE:
            case OBJECT:
            case SEMANTIC_TYPE:
            
            case ENUM:
            case EVENT:
            case VOID:
                return;
            default:
                throw typeConversionException(typeFrom, this);
        }
    }

    public String sum(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException
    {
        // A null operand stays null after conversion, and Java string concatenation turns it into
        // the text "null", so null + "b" gives "nullb".
        String stringValue1 = convertValue(value1, type1);
        String stringValue2 = convertValue(value2, type2);
        return stringValue1 + stringValue2;
    }

    public void validateSum(Type<?> type)
        throws TypeConversionException
    {
        canConvert(type);
    }

    protected String onEscapeValue(Object value)
    {
        // The value's text is wrapped in single quotes as it is.
        return "'" + value.toString() + "'";
    }

    public String getJavaClassName()
    {
        return String.class.getName();
    }

    public String getDefaultInitializer(String defaultValue)
    {
        if (defaultValue == null)
        {
            return null;
        }
        // A default of abc becomes new java.lang.String("abc"), with the default text placed
        // between the quotes unchanged.
        return "new " + getJavaClassName() + "(\"" + defaultValue + "\")";
    }
}
