package com.alvitra.ds.analyze;

/**
 * One object found by a schema search: the kind of object, its name and the object it belongs
 * to, if any.
 */
public class ResultRow {

    private final String typeName;
    private final String name;
    private final String parentName;

    public ResultRow(String typeName, String name, String parentName) {
        this.typeName   = typeName;
        this.name       = name;
        this.parentName = parentName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getName() {
        return name;
    }

    /** The object the found one belongs to; null if it has none. */
    public String getParentName() {
        return parentName;
    }
}
