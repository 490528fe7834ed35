package com.alvitra.sdo.lob;

/**
 * Empty placeholder type; it declares no state or behavior of its own.
 */
public class LargeBinaryObject
{
    /**
     * Creates new binary object.
     */
    public LargeBinaryObject()
    {
    }
}
