/*
 * Type for the void kind. Conversion succeeds only when the value is declared void, and the type
 * check passes only for this exact instance.
 */
package com.alvitra.sef.evtrigger.function.types;

public class VoidType extends AbstractType<Object>
{
    VoidType()
    {
        super(Types.VOID);
    }

    public Object convertValue(Object value, Type<?> valueType)
        throws ValueConversionException
    {
        // The value is returned unchanged; a value declared with any other type always fails, with
        // an explanatory cause.
        if (valueType.getType() == Types.VOID)
        {
            return value;
        }

        throw valueConversionException(value, valueType, new Exception("Value can not be converted to VOIDTYPE."));
    }

    public void canConvert(Type<?> type)
        throws TypeConversionException
    {
        // Compares instances, not kinds, so a different VoidType instance is rejected.
        if (type == this)
        {
            return;
        }

        throw typeConversionException(type, this);
    }

    protected String onEscapeValue(Object value)
    {
        return "void";
    }

    public String getJavaClassName()
    {
        // void.class.getName() is "void".
        return void.class.getName();
    }
}
