package com.alvitra.lib.http;

/**
 * Name/value pair: a request header or a form field.
 */
public class NVPair {

    /** Name */
    private final String name;

    /** Value */
    private final String value;

    /**
     * @param name name
     * @param value value
     */
    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
}
