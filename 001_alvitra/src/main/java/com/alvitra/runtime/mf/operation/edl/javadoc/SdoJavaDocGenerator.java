/*
 * Builds the Javadoc for a generated SDO field or class from a parsed DataField.
 * createJavaDocForField writes the description, then the field name and a type string from
 * getStringType, and stops there for map fields. For any other field it adds one paragraph for
 * each constraint that is set: default value, named or listed domain, named or listed range,
 * regexp, maximum length and offset. Values are passed through the field type's escapeValue, so
 * they read as literals of that type.
 */
package com.alvitra.runtime.mf.operation.edl.javadoc;

import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.runtime.mf.operation.edl.EDLException;
import com.alvitra.runtime.mf.operation.edl.EnumDataField;
import com.alvitra.runtime.mf.operation.edl.ListDataField;
import com.alvitra.runtime.mf.operation.edl.MapDataField;
import com.alvitra.runtime.mf.operation.edl.SimpleDataField;
import com.alvitra.runtime.mf.operation.edl.StaticStringDataField;
import com.alvitra.runtime.mf.operation.edl.generator.SdoField;
import com.alvitra.sef.evtrigger.function.types.Type;

import java.util.Map;

public class SdoJavaDocGenerator
{

    public static JavaDoc createJavaDocForField(SdoField sdoField, DataField field) throws EDLException
    {
        JavaDoc.Builder javaDoc = new JavaDoc.Builder();
        // A null or empty description is skipped, so the Javadoc starts with the Field line; a
        // present one is followed by two paragraph breaks to set it apart.
        if (null != field.getDescription() && field.getDescription().length() > 0)
        {
            javaDoc.append(field.getDescription()).p().newLine().p().newLine();
        }
        javaDoc.append("Field: ").code(sdoField.getName()).p().newLine();
        javaDoc.append("Type: ").code(getStringType(field)).p().newLine();
        //map fields only get description (if any) and type
        if (field instanceof MapDataField)
        {
            return javaDoc.build();
        }

        // The field's own type escapes every value below, including list defaults, domain values
        // and both ends of each range.
        Type<?> type = field.getType();
        String defaultValueString = null;
        // These four instanceof checks are not chained with else, so a field matching more than
        // one keeps the value from the last match; a field matching none leaves the string null
        // and gets no default line.
        if (field instanceof ListDataField)
        {
            // For defaults a and b the result is "{" + escape(a) + "," + escape(b) + "}", and an
            // empty list gives "{}".
            defaultValueString = "{";
            for (int i = 0; i < ((ListDataField)field).getDefaultValues().size(); i++)
            {
                if (i > 0)
                {
                    defaultValueString += ",";
                }
                defaultValueString += type.escapeValue(((ListDataField)field).getDefaultValues().get(i));
            }
            defaultValueString += "}";
        }
        if (field instanceof SimpleDataField)
        {
            defaultValueString = type.escapeValue(((SimpleDataField)field).getDefaultValue());
        }
        if (field instanceof StaticStringDataField)
        {
            defaultValueString = type.escapeValue(((StaticStringDataField)field).getName());
        }
        if (field instanceof EnumDataField)
        {
            defaultValueString = type.escapeValue(((EnumDataField)field).getDefaultValue());
        }
        if (null != defaultValueString)
        {
            javaDoc.append("Default value: ").append(defaultValueString).p().newLine();
        }

        if (null != field.getDomainName())
        {
            javaDoc.append("Named domain: ").append(field.getDomainName()).p().newLine();
        }
        // A null or empty domain list prints nothing; values x and y print as (x, y).
        if (null != field.getDomainValues()
            && field.getDomainValues().size() > 0)
        {
            javaDoc.append("In domain: (");
            for (int i = 0; i < field.getDomainValues().size(); i++)
            {
                if (i > 0)
                {
                    javaDoc.append(", ");
                }
                javaDoc.append(type.escapeValue(field.getDomainValues().get(i)));
            }
            javaDoc.append(")").p().newLine();
        }
        if (null != field.getRangeName())
        {
            javaDoc.append("Named range: ").append(field.getRangeName()).p().newLine();
        }
        if (null != field.getRangeValues()
            && field.getRangeValues().size() > 0)
        {
            javaDoc.append("In range: (");
            for (int i = 0; i < field.getRangeValues().size(); i++)
            {
                if (i > 0)
                {
                    javaDoc.append(", ");
                }
                // Each range element is cast to Map.Entry and printed as key - value, so entries
                // 1→5 and 10→20 render as (1 - 5, 10 - 20).
                javaDoc.append(type.escapeValue(((Map.Entry)field.getRangeValues().get(i)).getKey()))
                    .append(" - "
                    ).append(type.escapeValue(((Map.Entry)field.getRangeValues().get(i)).getValue()));
            }
            javaDoc.append(")").p().newLine();
        }
        if (null != field.getRegexp())
        {
            javaDoc.append("Regexp: (").append(field.getRegexp()).append(")").p().newLine();
        }
        if (null != field.getLength())
        {
            javaDoc.append("Maximum length: ").code(field.getLength().toString()).p().newLine();

        }
        // Both offset ends are needed; with only one set nothing prints, and begin 3 with end 10
        // prints 3-10.
        if (null != field.getBeginOffset() && null != field.getEndOffset())
        {
            javaDoc.append("Offset: ").append(field.getBeginOffset().toString() + "-" + field.getEndOffset().toString()).p().newLine();
        }
        return javaDoc.build();
    }

    /**
     * Recurses through element and value fields: a list wraps its element field's type, and a map
     * uses its own type's class name as key. A list whose element type has class name
     * java.lang.String yields java.util.List<java.lang.String>.
     */
    private static String getStringType(DataField field)
    {
        if (field instanceof ListDataField)
        {
            return "java.util.List<" + getStringType(((ListDataField)field).getElementDataField()) + ">";
        }
        else if (field instanceof MapDataField)
        {
            return "java.util.Map<" + field.getType().getJavaClassName() + ", " + getStringType(((MapDataField)field).getValueField()) + ">";
        }
        return field.getType().getJavaClassName();
    }

    /**
     * Null or empty text gives null rather than an empty Javadoc; other text goes through
     * appendUnformattedJavaDoc, not the formatting methods.
     */
    public static JavaDoc createJavaDocForClass(String javaDoc)
    {
        if (javaDoc == null || javaDoc.length() == 0)
        {
            return null;
        }

        return new JavaDoc.Builder().appendUnformattedJavaDoc(javaDoc).build();
    }

    public static String createJavaDocForGetMethod(DataField field)
    {
        return null;
    }

}
