/*
 * Base for data objects identified by a single name string, which drives equality, ordering and
 * the string form.
 */
package com.alvitra.sdo;

/**
 * This class is a simple string named object.
 */
public abstract class AbstractNamedObject extends CloneableDataObject implements NamedObject, Comparable<NamedObject> {

    protected String name;

    // Constructor

    protected AbstractNamedObject(String name) {
        super();
        this.name = name;
    }

    // Property name

    @Override
    public String getName() {
        return name;
    }

    // Object methods

    @Override
    public boolean equals(Object obj) {
        // Equality needs an AbstractNamedObject with an equal name, whereas compareTo accepts any
        // NamedObject; a null name throws NullPointerException in both.
        return obj instanceof AbstractNamedObject &&
               name.equals(((AbstractNamedObject) obj).name);
    }

    @Override
    public int compareTo(NamedObject namedObject) {
        return name.compareTo(namedObject.getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
