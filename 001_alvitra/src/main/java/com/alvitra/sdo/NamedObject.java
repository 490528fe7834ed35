package com.alvitra.sdo;

/**
 * A uniquely identifiable object.
 */
public interface NamedObject
{
    /**
     * The name that identifies this object.
     */
    String getName();
}
