/*
 * Exception for a value that could not be converted at run time. It holds either a free message,
 * optionally with a cause, or the value, its declared type and the target type. getMessage formats
 * whichever form was used and appends the cause's message when there is one.
 */
package com.alvitra.sef.evtrigger.function.types;

public class ValueConversionException extends Exception
{
    private Object value;
    private Type<?> valueType;
    private Type<?> toType;
    private String message;

    public ValueConversionException(String message)
    {
        // Chains with a null cause.
        this(message, null);
    }

    public ValueConversionException(String message, Throwable cause)
    {
        super(cause);
        this.message = message;
    }

    public ValueConversionException(Object value, Type<?> valueType, Type<?> toType, Throwable cause)
    {
        super(cause);
        this.value = value;
        this.valueType = valueType;
        this.toType = toType;
    }

    public String getMessage()
    {
        if (message != null)
        {
            // An explicit message wins; e.g. "Null values not allowed in '<' condition." with no
            // cause is returned unchanged.
            return getCause() != null && getCause().getMessage() != null ? message + " Cause: " + getCause().getMessage() : message;
        }
        String valueStr = null;
        if (valueType != null)
        {
            // With a known declared type, the value is rendered through that type's escapeValue,
            // followed by the type name.
            valueStr = valueType.escapeValue(value) + " of type '" + valueType.getName() + "'";
        }
        else
        {
            valueStr = value == null ? "null" : value.toString();
        }
        // This path reads toType's name, so the structured constructor needs a non-null target
        // type.
        return "Failed to convert value " + valueStr + " to type '" + toType.getName() + "'." + (getCause() != null && getCause().getMessage() != null ? " Cause: " + getCause().getMessage() : "");
    }

    public Object getValue()
    {
        return value;
    }

    public Type<?> getValueType()
    {
        return valueType;
    }

    public Type<?> getToType()
    {
        return toType;
    }
}
