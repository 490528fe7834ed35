/*
 * Writes a row of values into the output stream that this class itself is, sending each column, by
 * its type code, to one of the typed write methods that subclasses implement. A null value gets
 * only writeNull, while any other value gets writeFieldType and then its typed write, so a format
 * can put a flag or tag before each value. Rows can be written whole, column by column from a type
 * array, or by primary key columns with optional field names. Sizing, padding and duplication are
 * left to each format.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.IntervalMonthData;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeBytesWrapper;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlByteArrayOutputStream;

import java.math.BigDecimal;

/**
 * Base of the row writers. writeData dispatches on the type code of each column to the typed
 * write methods that each format implements.
 */
public abstract class RowOutputBase extends HsqlByteArrayOutputStream implements RowOutputInterface {

    /** the size of the row image, set by getSize and written by writeSize */
    protected int storageSize;

    /**
     * The constructors only choose the buffer of the underlying byte stream: default, of a given
     * initial size, or a given array.
     */
    public RowOutputBase() {
        super();
    }

    public RowOutputBase(int initialSize) {
        super(initialSize);
    }

    public RowOutputBase(byte[] buffer) {
        super(buffer);
    }

    /**
     * Finishes the row image once all values have been written.
     */
    public abstract void writeEnd();

    public abstract void writeSize(int size);

    public abstract void writeType(int type);

    public abstract void writeIntData(int i, int position);

    public abstract void writeString(String value);

    /**
     * Called before each non-null value; writeNull is called for each null value instead.
     */
    protected abstract void writeFieldType(Type type);

    protected abstract void writeNull(Type type);

    protected abstract void writeChar(String s, Type t);

    protected abstract void writeSmallint(Number o);

    protected abstract void writeInteger(Number o);

    protected abstract void writeBigint(Number o);

    protected abstract void writeReal(Double o);

    protected abstract void writeDecimal(BigDecimal o, Type type);

    protected abstract void writeBoolean(Boolean o);

    protected abstract void writeDate(TimestampData o, Type type);

    protected abstract void writeTime(TimeData o, Type type);

    protected abstract void writeTimestamp(TimestampData o, Type type);

    protected abstract void writeYearMonthInterval(IntervalMonthData o, Type type);

    protected abstract void writeDaySecondInterval(IntervalSecondData o, Type type);

    protected abstract void writeOther(OtherTypeWrapper o);

    protected abstract void writeFacets(OtherTypeWrapper o);

    protected abstract void writeAspects(OtherTypeWrapper o);

    protected abstract void writeBit(BinaryData o);

    protected abstract void writeBinary(BinaryData o);

    protected abstract void writeClob(ClobData o, Type type);

    protected abstract void writeBlob(BlobData o, Type type);

    protected abstract void writeFlob(FlobData o, Type type);

    protected abstract void writeArray(Object[] o, Type type);

    public void writeData(Row row, Type[] types) {
        // A row is written from its data array under the same rules as the method below.
        writeData(row.getData(), types);
    }

    /**
     * Writes the columns of a row in order; data may be longer than types.
     */
    public void writeData(Object[] data, Type[] types) {

        // The loop runs over types, so extra trailing data values are ignored, while a data array
        // shorter than types fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < types.length; i++) {
            writeData(types[i], data[i]);
        }
    }

    public void writeData(int l, Type[] types, Object[] data, HashMappedList cols,
                          int[] primaryKeys) {

        // A null or empty primaryKeys array means the first l columns are written.
        boolean hasPK = primaryKeys != null && primaryKeys.length > 0;
        // With keys, l is ignored and only the key columns are written, in key order: primaryKeys
        // {2, 0} writes column 2, then column 0.
        int     limit = hasPK ? primaryKeys.length
                              : l;

        for (int i = 0; i < limit; i++) {
            int j = hasPK ? primaryKeys[i]
                          : i;

            if (cols != null) {
                // With a non-null column list each value is preceded by its column name; the
                // default writeFieldName writes nothing.
                writeFieldName(cols, j);
            }

            writeData(types[j], data[j]);
        }
    }

    /**
     * Writes the name of column j before its value, for formats that name their values.
     */
    protected void writeFieldName(HashMappedList cols, int j) {}

    public void writeData(Type type, Object o) {

        // For a null value the format writes only its null marker, and writeFieldType is not
        // called.
        if (o == null) {
            writeNull(type);

            return;
        }

        // Every non-null value, including one whose type turns out to be unsupported, has its
        // field type written before the switch.
        writeFieldType(type);

        switch (type.typeCode) {

            // For code 0 a non-null value is written as a null, after its field type.
            case 0 :
                writeNull(type);
                break;

            case 1 :
            case 12 :
            case 100 :
            case -8 :
            case -9 :
            case 1112 :
            case 1121 :
                // These codes write the value's toString, so a value that is not a String is
                // written as its text.
                writeChar(o.toString(), type);
                break;

            case -6 :
            case 5 :
                writeSmallint((Number) o);
                break;

            case 4 :
                writeInteger((Number) o);
                break;

            case 25 :
            case -5 :
            case 1117 :
                writeBigint((Number) o);
                break;

            case 6 :
            case 7 :
            case 8 :
                // Numbers that are not Double are widened through doubleValue, so a Float 1.5f is
                // written as the Double 1.5.
                writeReal(o instanceof Double ? (Double) o
                                              : Double.valueOf(((Number) o).doubleValue()));
                break;

            case 2 :
            case 3 :
                writeDecimal((BigDecimal) o, type);
                break;

            case 16 :
                writeBoolean((Boolean) o);
                break;

            case 91 :
                writeDate((TimestampData) o, type);
                break;

            case 92 :
            case 94 :
                writeTime((TimeData) o, type);
                break;

            case 93 :
            case 95 :
                writeTimestamp((TimestampData) o, type);
                break;

            case 101 :
            case 102 :
            case 107 :
                writeYearMonthInterval((IntervalMonthData) o, type);
                break;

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
                writeDaySecondInterval((IntervalSecondData) o, type);
                break;

            case 14 :
            case 15 :
                writeBit((BinaryData) o);
                break;

            case 60 :
            case 61 :
            case -2 :
            case -3 :
                writeBinary((BinaryData) o);
                break;

            case 30 :
                writeBlob((BlobData) o, type);
                break;

            case 40 :
                writeClob((ClobData) o, type);
                break;

            case 1119 :
                writeFlob((FlobData) o, type);
                break;

            case 1122 :
                writeFacets(toOtherTypeWrapper(o));
                break;

            case 1123 :
                writeAspects(toOtherTypeWrapper(o));
                break;

            case 50 :
                writeArray((Object[]) o, type);
                break;

            default :
                // Any code of 1111 or more that no case above matched is written through
                // writeOther; lower codes fail.
                if (type.typeCode >= 1111) {
                    writeOther(toOtherTypeWrapper(o));

                    break;
                }

                // By this point writeFieldType has already written to the stream.
                throw new DataspaceException("Unsupported column type "
                                             + type.getNameString()
                                             + " in row data.");
        }
    }

    /**
     * Values read in types check mode are raw bytes; they are written back as they were read.
     */
    static OtherTypeWrapper toOtherTypeWrapper(Object o) {

        // Bytes from an OtherTypeBytesWrapper are wrapped directly instead of going through
        // OtherTypeWrapper.wrap, which handles every other object.
        if (o instanceof OtherTypeBytesWrapper) {
            return new OtherTypeWrapper(((OtherTypeBytesWrapper) o).getBytes(), false);
        }

        return OtherTypeWrapper.wrap(o);
    }

    public HsqlByteArrayOutputStream getOutputStream() {
        // The writer is its own stream, so callers get the written bytes from this same object.
        return this;
    }

    public abstract int getSize(Row row);

    public abstract int getStorageSize(int size);

    public abstract RowOutputInterface duplicate();
}
