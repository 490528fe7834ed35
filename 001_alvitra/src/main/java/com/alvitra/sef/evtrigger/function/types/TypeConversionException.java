/*
 * Exception for a type-level conversion that is not allowed. It carries either an explicit message
 * or the source and target types, and getMessage builds the text from the type names when no
 * message was given.
 */
package com.alvitra.sef.evtrigger.function.types;

public class TypeConversionException extends Exception
{
    private Type<?> typeFrom;
    private Type<?> typeTo;

    /**
     * Kept separately because the message constructors never pass it to the superclass, which is
     * why getMessage is overridden.
     */
    private String message;

    public TypeConversionException(String message)
    {
        this.message = message;
    }

    public TypeConversionException(String message, Throwable cause)
    {
        super(cause);
        this.message = message;
    }

    /**
     * Typically raised by canConvert; with this constructor both types must be non-null, since
     * getMessage reads their names.
     */
    public TypeConversionException(Type<?> typeFrom, Type<?> typeTo)
    {
        this.typeFrom = typeFrom;
        this.typeTo = typeTo;
    }

    public TypeConversionException(Type<?> typeFrom, Type<?> typeTo, Throwable cause)
    {
        super(cause);
        this.typeFrom = typeFrom;
        this.typeTo = typeTo;
    }

    public String getMessage()
    {
        if (message != null)
        {
            return message;
        }

        // Used only when no explicit message was set.
        return "Failed to convert value " + "" + " of type '" + typeFrom.getName() + "' to type '" + typeTo.getName() + "'.";
    }

    public Type<?> getTypeFrom()
    {
        return typeFrom;
    }

    public Type<?> getTypeTo()
    {
        return typeTo;
    }
}
