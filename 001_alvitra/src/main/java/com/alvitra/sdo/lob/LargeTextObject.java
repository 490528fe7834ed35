package com.alvitra.sdo.lob;

/**
 * Empty placeholder type; it declares no state or behavior of its own.
 */
public class LargeTextObject
{
    /**
     * Creates new text object.
     */
    public LargeTextObject()
    {
    }
}
