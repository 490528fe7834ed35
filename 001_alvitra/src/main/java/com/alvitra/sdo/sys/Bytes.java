package com.alvitra.sdo.sys;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Byte array container type: the payload of bytes messages.
 */
public class Bytes extends CloneableDataObject {

    //------------------------------------------------------
    //
    //  private part
    //
    //------------------------------------------------------

    /** Bytes */
    private byte[] bytes = null;

    //------------------------------------------------------
    //
    //  public part
    //
    //------------------------------------------------------

    /**
     * Constructor
     */
    public Bytes() {
    }

    /**
     * Constructor
     * @param xBytes bytes, held without copying
     */
    public Bytes(byte[] xBytes) {
        bytes = xBytes;
    }

    /**
     * Setter
     * @param xBytes bytes, held without copying
     */
    public void setBytes(byte[] xBytes) {
        bytes = xBytes;
    }

    /**
     * Getter
     * @return bytes
     */
    public byte[] getBytes() {
        return bytes;
    }
}
