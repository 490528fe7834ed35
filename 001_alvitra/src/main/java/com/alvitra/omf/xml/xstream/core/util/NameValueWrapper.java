package com.alvitra.omf.xml.xstream.core.util;

/**
 * A value with the element name it is marshalled under, such as a column value under its column
 * name. XSerializer.marshal writes the value's element with this name.
 */
public class NameValueWrapper {

    private final String name;
    private final Object value;

    public NameValueWrapper(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
