package com.alvitra.ds.io.rowio;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.IntervalMonthData;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Binary row format of the data file, the file queues, dumps and the network. Each value is
 * preceded by a null flag byte; strings and byte arrays carry their length.
 */
public class RowOutputBinary extends RowOutputBase {

    static final int INT_STORE_SIZE = 4;

    /** row images are padded to a multiple of this size */
    int scale;
    int mask;

    /**
     * @param initSize initial size of the buffer
     * @param scale    the file scale that row sizes are padded to, a power of 2
     */
    public RowOutputBinary(int initSize, int scale) {

        super(initSize);

        setScale(scale);
    }

    /**
     * Writes into the given buffer, which is replaced when it becomes too small.
     */
    public RowOutputBinary(byte[] buffer) {

        super(buffer);

        setScale(1);
    }

    private void setScale(int scale) {

        this.scale = scale < 1 ? 1
                               : scale;
        mask = ~(this.scale - 1);
    }

    public void writeEnd() {

        // fill the padding up to the storage size computed by getSize
        if (count > storageSize) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "RowOutputBinary");
        }

        for (; count < storageSize; ) {
            write(0);
        }
    }

    public void writeSize(int size) {

        storageSize = size;

        writeInt(size);
    }

    public void writeType(int type) {
        writeShort(type);
    }

    public void writeString(String s) {

        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);

        writeInt(bytes.length);
        write(bytes, 0, bytes.length);
    }

    /**
     * Writes an int at the given position without moving the end of the image.
     */
    public void writeIntData(int i, int position) {

        int temp = count;

        count = position;

        writeInt(i);

        if (count < temp) {
            count = temp;
        }
    }

    public void writeByteArray(byte[] b) {
        writeInt(b.length);
        write(b, 0, b.length);
    }

    /**
     * The size of the image of the row: the size field, the index nodes of the row and the data,
     * padded to the scale.
     */
    public int getSize(Row row) {

        Object[] data  = row.getData();
        Type[]   types = row.getTable().getColumnTypes();
        int      size  = INT_STORE_SIZE + row.getNodeStorageSize();

        size += getSize(data, types.length, types);

        return getStorageSize(size);
    }

    public int getStorageSize(int size) {
        return (size + scale - 1) & mask;
    }

    /**
     * The bytes that writeData would write for the first l values.
     */
    public int getSize(Object[] data, int l, Type[] types) {

        int start = count;

        for (int i = 0; i < l; i++) {
            writeData(types[i], data[i]);
        }

        int size = count - start;

        count = start;

        return size;
    }

    /**
     * The bytes that writeData writes for count values of a type whose values all have the same
     * size: the flag byte and the value.
     *
     * @throws DataspaceException for a type whose values differ in size
     */
    public int getSize(int count, Type type) {

        int size;

        switch (type.typeCode) {

            case 16 :
                size = 1;
                break;

            case -6 :
            case 5 :
                size = 2;
                break;

            case 4 :
                size = 4;
                break;

            case 92 :
            case 94 :
            case 103 :
            case 104 :
            case 105 :
            case 106 :
            case 108 :
            case 109 :
            case 110 :
            case 111 :
            case 112 :
            case 113 :
                size = 12;
                break;

            case 93 :
            case 95 :
                size = 16;
                break;

            case 25 :
            case -5 :
            case 1117 :
            case 6 :
            case 7 :
            case 8 :
            case 91 :
            case 101 :
            case 102 :
            case 107 :
            case 30 :
            case 40 :
            case 1119 :
                size = 8;
                break;

            default :
                throw new DataspaceException("Values of type " + type.getNameString()
                                             + " differ in size.");
        }

        return count * (1 + size);
    }

    /**
     * The flag byte before a value: 0 for a value, 1 for a null.
     */
    protected void writeFieldType(Type type) {
        write(0);
    }

    protected void writeNull(Type type) {
        write(1);
    }

    protected void writeChar(String s, Type t) {
        writeString(s);
    }

    protected void writeSmallint(Number o) {
        writeShort(o.intValue());
    }

    protected void writeInteger(Number o) {
        writeInt(o.intValue());
    }

    protected void writeBigint(Number o) {
        writeLong(o.longValue());
    }

    protected void writeReal(Double o) {
        writeLong(Double.doubleToLongBits(o.doubleValue()));
    }

    protected void writeDecimal(BigDecimal o, Type type) {
        writeByteArray(o.unscaledValue().toByteArray());
        writeInt(o.scale());
    }

    protected void writeBoolean(Boolean o) {
        writeBoolean(o.booleanValue());
    }

    protected void writeDate(TimestampData o, Type type) {
        writeLong(o.getMilliseconds());
    }

    protected void writeTime(TimeData o, Type type) {
        writeInt(o.getSeconds());
        writeInt(o.getNanos());
        writeInt(o.getZone());
    }

    protected void writeTimestamp(TimestampData o, Type type) {
        writeLong(o.getMilliseconds());
        writeInt(o.getNanos());
        writeInt(o.getZone());
    }

    protected void writeYearMonthInterval(IntervalMonthData o, Type type) {
        writeLong(o.getMonths());
    }

    protected void writeDaySecondInterval(IntervalSecondData o, Type type) {
        writeLong(o.getSeconds());
        writeInt(o.getNanos());
    }

    protected void writeOther(OtherTypeWrapper o) {
        writeByteArray(o.getBytes());
    }

    protected void writeFacets(OtherTypeWrapper o) {
        writeOther(o);
    }

    protected void writeAspects(OtherTypeWrapper o) {
        writeOther(o);
    }

    protected void writeBit(BinaryData o) {
        writeLong(o.bitLength(null));
        writeByteArray(o.getBytes());
    }

    protected void writeBinary(BinaryData o) {
        writeByteArray(o.getBytes());
    }

    protected void writeClob(ClobData o, Type type) {
        writeLong(o.getId());
    }

    protected void writeBlob(BlobData o, Type type) {
        writeLong(o.getId());
    }

    protected void writeFlob(FlobData o, Type type) {
        writeLong(o.getId());
    }

    protected void writeArray(Object[] o, Type type) {

        Type elementType = type.collectionBaseType();

        writeInt(o.length);

        for (int i = 0; i < o.length; i++) {
            writeData(elementType, o[i]);
        }
    }

    public RowOutputInterface duplicate() {
        return new RowOutputBinary(128, scale);
    }
}
