/*
 * Checked exception that reports a failed check on one named field. It can hold the exceptions of
 * nested fields, and its message strings them all together. escapeValue formats the offending
 * value for the message. For example, ("age", 5, "is out of range.") yields the message
 * "Validation failed for field 'age'. value 5 is out of range.".
 */
package com.alvitra.sdo.validation;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FieldValidationException
    extends Exception
{

    private String fieldName;
    private String error;

    /**
     * Child failures, such as one per bad list element, are added by the container validators and
     * appear in getMessage.
     */
    protected List<Exception> exceptions = new ArrayList<>();

    public FieldValidationException(final String fieldName)
    {
        // Leaves error null, so the message is just the prefix plus any child messages.
        this(fieldName, null);
    }

    public FieldValidationException(final String fieldName, final String error)
    {
        this.fieldName = fieldName;
        this.error = error;
    }

    public FieldValidationException(final String fieldName, final Object value, final String error)
    {
        // Puts the escaped value in front of the error text, e.g. value "x" with "is not in
        // domain." gives "value 'x' is not in domain.".
        this(fieldName, "value " + escapeValue(value) + " " + error);
    }

    public void addFieldException(final Exception fieldException)
    {
        exceptions.add(fieldException);
    }

    public List<Exception> getFieldsExceptions()
    {
        return exceptions;
    }


    public String getFieldName()
    {
        return fieldName;
    }

    public String getPrefix()
    {
        return "Validation failed for field '" + fieldName + "'.";
    }

    public String getError()
    {
        return error;
    }

    @Override
    public String getMessage()
    {
        String msg = getPrefix();
        // A null or empty error adds nothing, so no stray space is appended.
        if(getError() != null && getError().length() > 0)
            msg += " " + getError();
        // Each child message is appended in full, with its own prefix, so nested failures repeat
        // "Validation failed for field ..." once per level.
        for(Exception fieldException : exceptions){
            msg += " " +fieldException.getMessage();
        }
        return msg;
    }

    static public String escapeValue(final Object value)
    {
        // Null is shown as the token [null], not quoted.
        if(value == null)
            return "[null]";
        // Strings and date types are wrapped in single quotes so empty or spaced values stay
        // visible.
        if(value instanceof String ||
            value instanceof Date ||
            value instanceof java.sql.Date ||
            value instanceof Timestamp)
            return "'" + value.toString() + "'";
        else if(value instanceof Number || value instanceof Boolean ||
            value instanceof BigDecimal) {
            // Numbers and booleans are printed bare.
            return value.toString();
        }
        else if(value instanceof byte[]) {
            // Byte arrays become hex, and every byte is followed by a space: {1, -1} gives "0x01
            // FF ".
            String result = "0x";
            for (byte b : (byte[]) value)
                result += String.format("%02X ", b);
            return result;
        }
        else {
            // Any other type falls back to its quoted toString text.
            return "'" + value.toString() + "'";
        }
    }
}
