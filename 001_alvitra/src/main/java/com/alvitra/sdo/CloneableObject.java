package com.alvitra.sdo;

/**
 * This interface defines an object with a fabric-specific clone operation.
 */
public interface CloneableObject extends Cloneable {

    /**
     * This method is used to properly clone any datagrams within the Fabric.
     * @return A clone of this object.
     */
    public Object clone();

}
