/*
 * Decodes values from the binary row layout: a null flag byte before each value, fixed-width
 * numbers, and int-length-prefixed byte arrays and UTF-8 strings. Each typed reader consumes
 * exactly the bytes of its value at pos, so reads must follow the column order the row was written
 * in. When built on a RowOutputBinary it shares that writer's buffer and picks up the writer's
 * current array in resetRow.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.FlobDataID;
import com.alvitra.ds.types.IntervalMonthData;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeBytesWrapper;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Reads the binary row format that RowOutputBinary writes.
 */
public class RowInputBinary extends RowInputBase implements RowInputInterface {

    /** set when the buffer is shared with a writer, whose buffer may be replaced as it grows */
    private RowOutputBinary out;

    public RowInputBinary(byte[] buf) {
        super(buf);
    }

    /**
     * Reads what out has written, sharing its buffer.
     */
    public RowInputBinary(RowOutputBinary out) {

        // Takes the writer's array as it is now; the writer may replace it while growing, which is
        // why resetRow fetches it again.
        super(out.getBuffer());

        this.out = out;
    }

    public int readType() throws IOException {
        return readShort();
    }

    public String readString() throws IOException {

        // A string is an int byte count followed by that many UTF-8 bytes decoded straight from
        // the buffer; e.g. count 3 and the bytes of "abc" advance pos by 7 in all.
        int    length = readInt();
        String s      = new String(buffer, pos, length, StandardCharsets.UTF_8);

        pos += length;

        return s;
    }

    public byte[] readByteArray() throws IOException {

        // Byte arrays use the same int length prefix as strings; readFully fills the whole array.
        byte[] b = new byte[readInt()];

        readFully(b);

        return b;
    }

    protected boolean readNull() throws IOException {
        // Any nonzero flag byte means null; only a zero byte lets a value follow.
        return readByte() != 0;
    }

    protected String readChar(Type type) throws IOException {
        return readString();
    }

    protected Integer readSmallint() throws IOException {
        return Integer.valueOf(readShort());
    }

    protected Integer readInteger() throws IOException {
        return Integer.valueOf(readInt());
    }

    protected Long readLongO() throws IOException {
        return Long.valueOf(readLong());
    }

    protected BigInteger readBigint() throws IOException {
        // Reads a long, so only values within the long range can come back.
        return BigInteger.valueOf(readLong());
    }

    protected Double readReal() throws IOException {
        // Floating point values are stored as the 64-bit pattern of a double, so every real type
        // code reads 8 bytes.
        return Double.valueOf(Double.longBitsToDouble(readLong()));
    }

    protected BigDecimal readDecimal(Type type) throws IOException {

        // The unscaled value comes first as two's-complement bytes, then the scale; e.g. bytes
        // 0x04 0xD2 with scale 2 give 12.34.
        byte[] bytes = readByteArray();
        int    scale = readInt();

        return new BigDecimal(new BigInteger(bytes), scale);
    }

    protected Boolean readBoole() throws IOException {
        return readBoolean() ? Boolean.TRUE
                             : Boolean.FALSE;
    }

    protected TimeData readTime(Type type) throws IOException {

        int seconds = readInt();
        int nanos   = readInt();
        int zone    = readInt();

        return new TimeData(seconds, nanos, zone);
    }

    protected TimestampData readDate(Type type) throws IOException {
        return new TimestampData(readLong());
    }

    protected TimestampData readTimestamp(Type type) throws IOException {

        // A timestamp takes 16 bytes, a long then two ints, while a date is the long alone.
        long millis = readLong();
        int  nanos  = readInt();
        int  zone   = readInt();

        return new TimestampData(millis, nanos, zone);
    }

    protected IntervalMonthData readYearMonthInterval(Type type) throws IOException {
        return new IntervalMonthData(readLong());
    }

    protected IntervalSecondData readDaySecondInterval(Type type) throws IOException {

        long seconds = readLong();
        int  nanos   = readInt();

        return new IntervalSecondData(seconds, nanos);
    }

    /**
     * OTHER values stay serialized until they are used; in types check mode they are returned as
     * the raw bytes.
     */
    protected Object readOther() throws IOException {

        byte[] bytes = readByteArray();

        if (typesCheck) {
            return new OtherTypeBytesWrapper(bytes);
        }

        return new OtherTypeWrapper(bytes, false);
    }

    protected Object readFacets() throws IOException {
        return readOther();
    }

    protected Object readAspects() throws IOException {
        return readOther();
    }

    protected BinaryData readBit() throws IOException {

        // The bit count is stored apart from the bytes, so the value can hold fewer bits than its
        // bytes do.
        long   length = readLong();
        byte[] b      = readByteArray();

        return new BinaryData(b, length);
    }

    protected BinaryData readBinary() throws IOException {
        return new BinaryData(readByteArray(), false);
    }

    protected ClobData readClob() throws IOException {
        // Large objects are stored as a long id only; their content is not in the row image.
        return new ClobDataID(readLong());
    }

    protected BlobData readBlob() throws IOException {
        return new BlobDataID(readLong());
    }

    protected FlobData readFlob(Type type) throws IOException {
        return new FlobDataID(readLong());
    }

    protected Object[] readArray(Type elementType) throws IOException {

        // An int element count comes first, then each element with its own null flag.
        Object[] data = new Object[readInt()];

        for (int i = 0; i < data.length; i++) {
            data[i] = readData(elementType);
        }

        return data;
    }

    public void resetRow(int filePos, int rowsize) {

        // The writer is reset to rowsize first and its possibly new array adopted before the base
        // class sizes the buffer; otherwise this reader would keep an array the writer no longer
        // fills.
        if (out != null) {
            out.reset(rowsize);

            buffer = out.getBuffer();
        }

        super.resetRow(filePos, rowsize);
    }

    /**
     * Moves the read position forward by n bytes.
     */
    public void skip(int n) {
        // Moves pos without reading, so n must equal the bytes of the values the caller means to
        // pass over.
        pos += n;
    }
}
