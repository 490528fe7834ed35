package com.alvitra.sdo.lob;

/**
 * Empty placeholder type; it declares no state or behavior of its own.
 */
public class LargeXMLObject
{
    /**
     * Creates new XML object.
     */
    public LargeXMLObject()
    {
    }
}
