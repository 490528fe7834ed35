package com.alvitra.ds;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Message carrying bytes to be written to a dataspace.
 */
public class DataspaceWriteMessage extends CloneableDataObject {

    /** Message identification. */
    public static final String EVENT_ID = "e.sys.dataspace.write";


    /** 
     * Byte array content of the message. 
    */
    protected byte[] bytes;

    //constructors
    public DataspaceWriteMessage() {
    }

    public DataspaceWriteMessage(byte[] bytes) {
        // Keeps the caller's array as given, so later changes made through the caller's reference
        // show up in this message.
        this.bytes = bytes;
    }

    // getters
    
    /** 
     * Byte array content of the message. 
     */
    public byte[] getBytes() {
        // Returns the stored array itself, which is null when the no-argument constructor was
        // used.
        return bytes;
    }
}
