package com.alvitra.repository.globals;

import java.io.Serializable;

/**
 * A global variable of a literal pool: a name and its string value. Instances are not changed;
 * setting a variable replaces it with a new one.
 */
public class GlobalVariable implements Serializable, Comparable<GlobalVariable> {

    private String name;
    private String value;

    /**
     * Creates a variable without a value.
     */
    public GlobalVariable(String name) {
        this(name, null);
    }

    public GlobalVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Variables are ordered by name.
     */
    @Override
    public int compareTo(GlobalVariable other) {
        return name.compareTo(other.name);
    }
}
