/*
 * Converts values to Short and does short arithmetic for the function type system. convertValue
 * passes Short through, narrows other numbers and parses text after the inherited suffix removal.
 * The operation hooks expect both operands already converted to Short. They compute in int or
 * double and cast the result back to short, so results outside the short range wrap.
 */
package com.alvitra.sef.evtrigger.function.types;

public class ShortType extends AbstractNumberType<Short>
{
    ShortType()
    {
        super(Types.SHORT);
    }

    public Short convertValue(Object value, Type<?> valueType)
        throws ValueConversionException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof Short)
        {
            return (Short)value;
        }
        // Narrowing keeps only the low 16 bits, e.g. the Integer 70000 becomes 70000 - 65536 =
        // 4464.
        if (value instanceof Number)
        {
            return Short.valueOf(((Number)value).shortValue());
        }
        try
        {
            // Parsing is range checked: "70000" throws NumberFormatException and so becomes a
            // ValueConversionException, unlike the number case above.
            return Short.valueOf(removeNumberSuffix(value.toString()));
        }
        catch (NumberFormatException exception)
        {
            throw valueConversionException(value, valueType, exception);
        }
    }

    public Short onSum(Number value1, Number value2)
        throws ValueConversionException
    {
        // The addition happens in int and is then cast, so 30000 + 30000 = 60000 comes back as
        // -5536.
        return (short)(((Short)value1).shortValue() + ((Short)value2).shortValue());
    }

    public Short onMinus(Number value1, Number value2)
        throws ValueConversionException
    {
        return (short)(((Short)value1).shortValue() - ((Short)value2).shortValue());
    }

    public Short onMul(Number value1, Number value2)
        throws ValueConversionException
    {
        return (short)(((Short)value1).shortValue() * ((Short)value2).shortValue());
    }

    public Short onDivide(Number value1, Number value2)
        throws ValueConversionException
    {
        // Integer division truncates toward zero, e.g. 7 / 2 = 3 and -7 / 2 = -3; a zero divisor
        // throws ArithmeticException, not ValueConversionException.
        return (short)(((Short)value1).shortValue() / ((Short)value2).shortValue());
    }

    public Short onDegree(Number value1, Number value2)
        throws ValueConversionException
    {
        // The power is computed in double and truncated, e.g. 2 to the power 3 gives 8 and 2 to
        // the power -1 gives 0.5, which becomes 0.
        return Short.valueOf((short)Math.pow(value1.shortValue(), value2.doubleValue()));
    }

    public Short onNegative(Number value)
        throws ValueConversionException
    {
        // Negating -32768 gives 32768, which casts back to -32768.
        return (short)(-((Short)value).shortValue());
    }

    public String getJavaClassName()
    {
        return Short.class.getName();
    }

    public String getDefaultInitializer(String defaultValue)
    {
        if (defaultValue == null)
        {
            return null;
        }
        // A default of 5 becomes new java.lang.Short((short)5).
        return "new " + getJavaClassName() + "((short)" + defaultValue + ")";
    }
}
