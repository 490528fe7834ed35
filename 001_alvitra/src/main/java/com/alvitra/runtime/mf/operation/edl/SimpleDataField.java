package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.sef.evtrigger.function.types.Type;

/**
 * Field of a single built-in type, such as int or string, with an optional default value.
 */
public class SimpleDataField extends DataField {

    private String defaultValue;
    private boolean xmlAttribute = false;

    public SimpleDataField(Type<?> type) {
        super(type);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Set by the "(xml-attribute)" suffix of the type: the field is written as an XML attribute
     * instead of an element.
     */
    public boolean isXmlAttribute() {
        return xmlAttribute;
    }

    public void setIsXmlAttribute(boolean xmlAttribute) {
        this.xmlAttribute = xmlAttribute;
    }
}
