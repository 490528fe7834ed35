/*
 * Defines the binary types BINARY and VARBINARY and the bit string types BIT and BIT VARYING, all
 * holding BinaryData values. Conversions from byte arrays, strings, BLOB data or booleans build a
 * BinaryData and then pass it through convertToTypeLimits. That method cuts or pads the value to
 * the precision, but refuses to cut any nonzero content. Text goes out as hexadecimal digits, or
 * for bit types as 0 and 1 digits. The aggregate and combined type methods pick the result type of
 * unions and concatenations.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;
import org.hsqldb.lib.StringConverter;

import java.util.Arrays;

/**
 * The binary types BINARY (60) and VARBINARY (61), and the bit types BIT (14) and BIT VARYING
 * (15). Values are BinaryData. The precision is the length in bytes, for the bit types in bits; a
 * precision of 0 means no length limit.
 */
public class BinaryType extends Type {

    public static final String BINARY_NAME       = "BINARY";
    public static final String VBINARY_NAME      = "VARBINARY";
    public static final String BINARY_FULL_NAME  = "BINARY";
    public static final String VBINARY_FULL_NAME = "BINARY VARYING";

    static final long maxBinaryPrecision = Integer.MAX_VALUE;

    public BinaryType(int type, long precision) {
        // The group code is 15 for both bit types and 61 for both binary types, so fixed and
        // varying forms of a kind share a group.
        super(type == 14 || type == 15 ? 15 : 61, type, precision, 0);
    }

    /**
     * Returns the shared instance for an unlimited VARBINARY or a BIT of length 1; every other
     * combination gets a new type.
     */
    static BinaryType getBinaryType(int type, long precision) {
        switch (type) {

            case 61 :
                if (precision == 0) {
                    return SQL_VARBINARY;
                }
                break;

            case 14 :
                if (precision == 1) {
                    return SQL_BIT;
                }
                break;
        }

        return new BinaryType(type, precision);
    }

    @Override
    public boolean isBinaryType() {
        return true;
    }

    @Override
    public boolean isBitType() {
        return typeCode == 14 || typeCode == 15;
    }

    @Override
    public int displaySize() {
        if (precision <= 0) {
            return Integer.MAX_VALUE;
        }

        // Bit types print one character per bit, binary types two hex digits per byte. For
        // example, VARBINARY(10) has display size 20.
        long size = isBitType() ? precision : precision * 2;

        return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
    }

    @Override
    public int getJDBCTypeCode() {
        switch (typeCode) {

            case 60 :
                return java.sql.Types.BINARY;

            case 14 :
            case 15 :
                return java.sql.Types.BIT;

            default :
                return java.sql.Types.VARBINARY;
        }
    }

    @Override
    public String getJDBCClassName() {
        // "[B" is the JVM class name of byte[].
        return isBitType() ? Boolean.class.getName() : "[B";
    }

    @Override
    public Class<?> getJDBCClass() {
        return isBitType() ? Boolean.class : byte[].class;
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return BinaryData.class;
    }

    @Override
    public String getNameString() {
        switch (typeCode) {

            case 60 :
                return BINARY_NAME;

            case 14 :
                return "BIT";

            case 15 :
                return "BIT VARYING";

            default :
                return VBINARY_NAME;
        }
    }

    @Override
    public String getFullNameString() {
        return typeCode == 61 ? VBINARY_FULL_NAME : getNameString();
    }

    @Override
    public String getDefinition() {
        if (precision <= 0) {
            return getNameString();
        }

        return getNameString() + '(' + precision + ')';
    }

    @Override
    public int compare(Session session, Object a, Object b) {
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        byte[] ab = ((BinaryData) a).getBytes();
        byte[] bb = ((BinaryData) b).getBytes();
        // Bytes compare as unsigned values, so X'01' sorts before X'FF'. For bit types, equal
        // bytes are further ordered by bit length, so "1" comes before "10". signum reduces the
        // result to -1, 0 or 1.
        int    i  = Arrays.compareUnsigned(ab, bb);

        if (i == 0 && isBitType()) {
            i = Long.compare(((BinaryData) a).bitLength(null), ((BinaryData) b).bitLength(null));
        }

        return Integer.signum(i);
    }

    /**
     * A longer value is cut to the length when only zero bytes (bits) are cut, otherwise it is an
     * error; BINARY values are padded with zero bytes to the length.
     */
    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        // An unlimited precision leaves the value as is.
        if (a == null || precision <= 0) {
            return a;
        }

        BinaryData data = (BinaryData) a;

        if (isBitType()) {
            long bits = data.bitLength(session);

            // Only zero bits may be cut. For example, bits "1010" (byte 0xA0) at precision 3: bit
            // 3 tests mask 0x10, which is clear, so the result is one byte with bit length 3. Bits
            // "1011" would fail with 3401.
            if (bits > precision) {
                for (long i = precision; i < bits; i++) {
                    if ((data.getBytes()[(int) (i / 8)] & (0x80 >>> (i % 8))) != 0) {
                        throw com.alvitra.ds.error.Error.error(3401);
                    }
                }

                return new BinaryData(Arrays.copyOf(data.getBytes(), (int) ((precision + 7) / 8)), precision);
            }

            // A fixed BIT value shorter than the precision gets zero bits appended; BIT VARYING
            // keeps its length.
            if (typeCode == 14 && bits < precision) {
                return new BinaryData(Arrays.copyOf(data.getBytes(), (int) ((precision + 7) / 8)), precision);
            }

            return data;
        }

        byte[] bytes = data.getBytes();

        // For example, X'0100' at precision 1 cuts to X'01' because the cut byte is zero, while
        // X'0101' fails with 3401.
        if (bytes.length > precision) {
            for (int i = (int) precision; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    throw com.alvitra.ds.error.Error.error(3401);
                }
            }

            return new BinaryData(Arrays.copyOf(bytes, (int) precision), false);
        }

        // Padding applies only to fixed BINARY, so X'01' as BINARY(4) becomes X'01000000'.
        if (typeCode == 60 && bytes.length < precision) {
            return new BinaryData(Arrays.copyOf(bytes, (int) precision), false);
        }

        return data;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        if (otherType.isBinaryType() || otherType.typeCode == 0) {
            // A non-bit binary value takes a bit length of eight bits per byte before the limits
            // apply.
            if (isBitType() && !otherType.isBitType() && a instanceof BinaryData) {
                BinaryData data = (BinaryData) a;

                a = new BinaryData(data.getBytes(), data.length(session) * 8);
            }

            return convertToTypeLimits(session, a);
        }

        if (otherType.typeCode == 30) {
            BlobData blob = (BlobData) a;

            // The whole of the value is read into memory before the length limits are checked.
            return convertToTypeLimits(session,
                new BinaryData(blob.getBytes(session, 0, (int) blob.length(session)), false));
        }

        if (otherType.isCharacterType()) {
            return convertToTypeLimits(session, fromString((String) a));
        }

        if (otherType.isBooleanType() && isBitType()) {
            return convertToTypeLimits(session,
                ((Boolean) a).booleanValue() ? BinaryData.singleBitOne : BinaryData.singleBitZero);
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    /**
     * Reads a text of hexadecimal digits, or for the bit types of 0 and 1 digits.
     */
    private BinaryData fromString(String s) {
        // The input is trimmed first, so leading and trailing spaces do not count as digits.
        s = s.trim();

        if (isBitType()) {
            // Bits fill from the high bit of each byte. For example, "101" gives one byte 0xA0
            // with bit length 3. Any character other than 0 or 1 is error 3438.
            byte[] bytes = new byte[(s.length() + 7) / 8];

            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);

                if (c == '1') {
                    bytes[i / 8] |= 0x80 >>> (i % 8);
                } else if (c != '0') {
                    throw com.alvitra.ds.error.Error.error(3438);
                }
            }

            return new BinaryData(bytes, s.length());
        }

        try {
            return new BinaryData(StringConverter.hexStringToByteArray(s), false);
        } catch (Exception e) {
            // Any failure to parse the hex text is reported as error 3438.
            throw com.alvitra.ds.error.Error.error(3438);
        }
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        if (a instanceof byte[]) {
            // The byte array is cloned, so later writes by the caller do not reach the stored
            // value.
            return convertToTypeLimits(session, new BinaryData((byte[]) a, true));
        }

        if (a instanceof BinaryData) {
            return convertToTypeLimits(session, a);
        }

        if (a instanceof Byte[]) {
            return convertToTypeLimits(session, new BinaryData(BinaryData.convertTobyte((Byte[]) a), false));
        }

        if (a instanceof String) {
            return convertToTypeLimits(session, fromString((String) a));
        }

        if (a instanceof Boolean && isBitType()) {
            // A Boolean becomes one of the shared single-bit values without the limit check.
            return ((Boolean) a).booleanValue() ? BinaryData.singleBitOne : BinaryData.singleBitZero;
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    /**
     * BIT(1) values go to JDBC as Boolean, the others as byte arrays.
     */
    @Override
    public Object convertSQLToJava(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        if (isBitType()) {
            // For every bit type, the result is the first bit only. An empty value or the shared
            // zero bit gives false.
            return Boolean.valueOf(!a.equals(BinaryData.singleBitZero)
                                   && ((BinaryData) a).getBytes().length > 0
                                   && (((BinaryData) a).getBytes()[0] & 0x80) != 0);
        }

        // Cloning gives the caller an array that is not shared with the BinaryData value.
        return ((BinaryData) a).getBytes().clone();
    }

    @Override
    public String convertToString(Object a) {
        if (a == null) {
            return null;
        }

        BinaryData data = (BinaryData) a;

        if (isBitType()) {
            StringBuilder sb = new StringBuilder();

            // Prints exactly bitLength digits, so trailing padding bits in the last byte are not
            // shown.
            for (long i = 0; i < data.bitLength(null); i++) {
                sb.append((data.getBytes()[(int) (i / 8)] & (0x80 >>> (i % 8))) != 0 ? '1' : '0');
            }

            return sb.toString();
        }

        return StringConverter.byteArrayToHexString(data.getBytes());
    }

    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            return "NULL";
        }

        return (isBitType() ? "B'" : "X'") + convertToString(a) + '\'';
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        return otherType.typeCode == 0 || otherType.isBinaryType() || otherType.typeCode == 30
               || otherType.isCharacterType() || (isBitType() && otherType.isBooleanType());
    }

    @Override
    public Type getAggregateType(Type other) {
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.typeCode == 30) {
            // A binary type meeting type code 30, whose values are BlobData, yields that type.
            return other;
        }

        // Bit and non-bit binary types do not mix; such a union is error 5562.
        if (!other.isBinaryType() || other.isBitType() != isBitType()) {
            throw com.alvitra.ds.error.Error.error(5562);
        }

        if (precision <= 0 || other.precision <= 0) {
            return getBinaryType(isBitType() ? 15 : 61, 0);
        }

        // For types of the same code, the one with the larger precision is returned.
        if (typeCode == other.typeCode) {
            return precision >= other.precision ? this : other;
        }

        // Mixed fixed and varying types widen to the varying form. For example, BINARY(4) with
        // VARBINARY(10) gives VARBINARY(10).
        return getBinaryType(isBitType() ? 15 : 61, Math.max(precision, other.precision));
    }

    /**
     * The result of concatenation (OpTypes 36) is of the sum of the lengths.
     */
    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        if (operation != 36 || other == null || other.typeCode == 0) {
            return getAggregateType(other);
        }

        if (!other.isBinaryType()) {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        if (precision <= 0 || other.precision <= 0) {
            return getBinaryType(isBitType() ? 15 : 61, 0);
        }

        // Lengths add, so BINARY(4) concatenated with VARBINARY(10) gives VARBINARY(14). An
        // unlimited side, handled above, keeps the result unlimited.
        return getBinaryType(isBitType() ? 15 : 61, precision + other.precision);
    }
}
