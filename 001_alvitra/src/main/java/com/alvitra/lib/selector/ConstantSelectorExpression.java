/*
 * Leaf expression holding a fixed literal value, plus factories that turn literal text into that
 * value. Decimal, hex and octal integer literals become Long, and floating literals become Float
 * or Double by suffix. Date-time text becomes epoch milliseconds as a Long, and strings are stored
 * as given. Evaluation ignores the input object and returns the stored value.
 */
package com.alvitra.lib.selector;

import com.alvitra.lib.selector.parser.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConstantSelectorExpression extends SelectorExpression
{
    /**
     * Shared instances; the comparison factories use NULL for their is-null tests.
     */
    public static final ConstantSelectorExpression NULL          = new ConstantSelectorExpression (null);
    public static final ConstantSelectorExpression TRUE          = new ConstantSelectorExpression (Boolean.TRUE);
    public static final ConstantSelectorExpression FALSE         = new ConstantSelectorExpression (Boolean.FALSE);

    public static ConstantSelectorExpression createExpression_String (String literal)
    {
        return new ConstantSelectorExpression (literal);
    }

    public static ConstantSelectorExpression createExpression_Decimal (String literal)
    {
        // A trailing l or L is removed before parsing, so "42L" gives Long 42. Text outside the
        // long range throws NumberFormatException.
        if (literal.endsWith ("l") || literal.endsWith ("L"))
        {
            literal = literal.substring (0, literal.length () - 1);
        }
        return new ConstantSelectorExpression (Long.parseLong (literal, 10));
    }

    public static ConstantSelectorExpression createExpression_Hex (String literal)
    {
        // The first two characters, the radix prefix, are dropped, so "0x1F" gives 31.
        return new ConstantSelectorExpression (Long.parseLong (literal.substring (2), 16));
    }

    public static ConstantSelectorExpression createExpression_Octal (String literal)
    {
        // The whole text is parsed in base 8, where a leading zero is harmless: "017" gives 15.
        return new ConstantSelectorExpression (Long.parseLong (literal, 8));
    }

    public static ConstantSelectorExpression createExpression_FloatingPoint (String literal)
    {
        // An f or F suffix selects Float, and parseFloat accepts that suffix. All other text,
        // including text ending in d or D, becomes Double.
        if (literal.endsWith ("f") || literal.endsWith ("F"))
        {
            return new ConstantSelectorExpression (Float.parseFloat (literal));
        }
        else
        {
            return new ConstantSelectorExpression (Double.parseDouble (literal));
        }
    }

    static SimpleDateFormat[] dateFormats = { new SimpleDateFormat ("MM/dd/yy hh:mm:ss.SSS"),
                                              new SimpleDateFormat ("dd.MM.yy hh:mm:ss.SSS"),
                                              new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss.SSS"),
                                              new SimpleDateFormat ("dd.MM.yyyy hh:mm:ss.SSS") };

    public static ConstantSelectorExpression createExpression_DateTime (String literal)
        throws ParseException
    {
        // Formats are tried in array order and the first that parses wins. Text is read in the JVM
        // default time zone, and hh is the 1-12 hour field.
        for (SimpleDateFormat format : dateFormats)
        {
            try
            {
                Date date = format.parse (literal);
                return new ConstantSelectorExpression (date.getTime ());
            }
            catch (java.text.ParseException e)
            {
                // try the next format
            }
        }
        // Reached only when all four formats reject the text.
        throw new ParseException ("Invalid date format: '" + literal + "'.");
    }

    private Object value = null;

    ConstantSelectorExpression (Object value)
    {
        this.value = value;
    }

    public Object getValue ()
    {
        return value;
    }

    @Override
    protected Object evaluate (Object object)
    {
        return value;
    }

    @Override
    public String toString ()
    {
        if (value == null)
        {
            return "NULL";
        }
        else if (value instanceof Boolean)
        {
            return ((Boolean) value).booleanValue () ? "TRUE" : "FALSE";
        }
        else if (value instanceof String)
        {
            // Strings are printed without quotes.
            return (String) value;
        }
        else
        {
            return value.toString ();
        }
    }
}
