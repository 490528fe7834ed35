/*
 * Holds an in-memory binary or bit string value as a byte array plus a bit length; for plain
 * binary values the bit length is the byte count times eight. Values are never changed after
 * construction: setBytes and truncate always fail. getBytes() hands out the internal array itself,
 * so the array can be shared between values and callers. Static helpers convert between byte[] and
 * Byte[].
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.SessionInterface;
import org.hsqldb.lib.StringConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An in-memory BINARY, VARBINARY or BIT value. For BIT types the bit length can be shorter than
 * eight times the byte length; the bits are kept from the high bit of the first byte on.
 */
public class BinaryData implements BlobData, Serializable {

    /**
     * Shared one-bit BIT values. Only the high bit of the single byte counts, so 0x80 is the bit
     * 1.
     */
    public static final BinaryData singleBitZero = new BinaryData(new byte[]{ 0 }, 1);
    public static final BinaryData singleBitOne  = new BinaryData(new byte[]{ (byte) 0x80 }, 1);
    /**
     * Built without cloning, so this shared empty value keeps its own zero-length array.
     */
    public static final BinaryData zeroLengthBinary = new BinaryData(new byte[0], false);

    private final byte[] data;
    private final long   bitLength;

    /**
     * @param isDataClone true to copy the array, false to keep it as given
     */
    public BinaryData(byte[] data, boolean isDataClone) {
        // With false, the caller's array becomes the value's array, and later writes to it change
        // this value.
        this.data      = isDataClone ? data.clone() : data;
        this.bitLength = data.length * 8L;
    }

    /**
     * The array is kept as given and the bit length is not checked against it. Bits past bitLength
     * in the last byte are expected to be zero.
     */
    public BinaryData(byte[] data, long bitLength) {
        this.data      = data;
        this.bitLength = bitLength;
    }

    /**
     * An in-memory value has no store id.
     */
    @Override
    public long getId() {
        return 0;
    }

    @Override
    public long length(SessionInterface session) {
        // The length is in bytes even for bit values, so a 3-bit value has length 1.
        return data.length;
    }

    public long bitLength(SessionInterface session) {
        return bitLength;
    }

    @Override
    public byte[] getBytes() {
        // Returns the internal array, not a copy; callers must not write to it.
        return data;
    }

    @Override
    public byte[] getBytes(SessionInterface session, long pos, int length) {
        // pos equal to the length is allowed and yields an empty array. The end is clamped, so a
        // 5-byte value read at pos 3 for 10 bytes returns bytes 3 and 4.
        if (pos < 0 || pos > data.length) {
            throw com.alvitra.ds.error.Error.error(3401);
        }
        int end = (int) Math.min(data.length, pos + length);

        return Arrays.copyOfRange(data, (int) pos, end);
    }

    @Override
    public InputStream getBinaryStream(SessionInterface session) {
        return new ByteArrayInputStream(data);
    }

    @Override
    public long position(SessionInterface session, byte[] pattern, long start) {

        // ISO-8859-1 maps each byte to exactly one char, so char indexes equal byte indexes. For
        // data {1,2,3}, pattern {2,3} and start 0, indexOf finds 1 and the method returns 2, the
        // 1-based position.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int    i    = text.indexOf(new String(pattern, StandardCharsets.ISO_8859_1), (int) start);

        return i < 0 ? -1 : i + 1;
    }

    /**
     * An in-memory value is not changed: its array may be shared.
     */
    @Override
    public void setBytes(SessionInterface session, long pos, byte[] bytes, int offset,
                         int length) {
        // Error 456 is thrown for any call, leaving the possibly shared array unchanged.
        throw com.alvitra.ds.error.Error.error(456);
    }

    @Override
    public void truncate(SessionInterface session, long length) {
        throw com.alvitra.ds.error.Error.error(456);
    }

    public static Byte[] convertToByte(byte[] bytes) {
        Byte[] result = new Byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i];
        }

        return result;
    }

    public static byte[] convertTobyte(Byte[] bytes) {
        byte[] result = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            // Unboxing a null element throws NullPointerException.
            result[i] = bytes[i];
        }

        return result;
    }

    @Override
    public boolean equals(Object other) {
        // The bit length takes part, so bits "1" and "10" both stored as byte 0x80 are not equal.
        return other instanceof BinaryData && bitLength == ((BinaryData) other).bitLength
               && Arrays.equals(data, ((BinaryData) other).data);
    }

    @Override
    public int hashCode() {
        // Only the bytes are hashed. Values that differ only in bit length share a hash, which
        // stays consistent with equals.
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return StringConverter.byteArrayToHexString(data);
    }
}
