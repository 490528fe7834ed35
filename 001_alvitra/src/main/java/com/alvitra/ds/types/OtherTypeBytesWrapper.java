/*
 * Holds a byte array as given; getBytes returns that same array reference.
 */
package com.alvitra.ds.types;

public class OtherTypeBytesWrapper {
    private byte[] bytes;

    public OtherTypeBytesWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
