/*
 * Reads the column values of one row image from a byte buffer. readData(Type[]) walks the column
 * types in order; readData(Type) first asks the format whether the next value is null, then hands
 * the column to one abstract typed reader chosen by its type code, so each subclass only decodes
 * single values in its own format. The buffer, read position and end come from the inherited byte
 * array stream, and resetRow reuses that buffer for each new row while recording its file position
 * and size for getPos and getSize.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.IntervalMonthData;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.HsqlByteArrayInputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Base of the row readers. readData dispatches on the type code of each column to the typed
 * read methods that each format implements.
 */
public abstract class RowInputBase extends HsqlByteArrayInputStream {

    /**
     * Marks a row with no file position; getPos returns it until resetRow stores a real one.
     */
    static final int NO_POS = -1;

    /** position of the row in its file */
    protected int filePos = NO_POS;

    /** size of the row image */
    protected int size;

    /**
     * Only stored here; the subclasses check it in readOther to return raw byte wrappers instead
     * of the usual OTHER wrapper.
     */
    protected boolean typesCheck;

    /**
     * A 4-byte placeholder buffer; resetRow allocates a larger one when a row image needs it.
     */
    RowInputBase() {
        this(new byte[4]);
    }

    RowInputBase(byte[] buf) {
        super(buf);

        // size starts as the whole array, so a row passed in directly counts every byte of it.
        size = buf.length;
    }

    /**
     * NO_POS (-1) for rows that were not read from a file.
     */
    public int getPos() {
        return filePos;
    }

    public int getSize() {
        return size;
    }

    public void setTypesCheck(boolean typesCheck) {
        this.typesCheck = typesCheck;
    }

    public boolean isTypesCheck() {
        return typesCheck;
    }

    public abstract int readType() throws IOException;

    public abstract String readString() throws IOException;

    protected abstract boolean readNull() throws IOException;

    protected abstract String readChar(Type type) throws IOException;

    protected abstract Integer readSmallint() throws IOException;

    protected abstract Integer readInteger() throws IOException;

    protected abstract Long readLongO() throws IOException;

    protected abstract BigInteger readBigint() throws IOException;

    protected abstract Double readReal() throws IOException;

    protected abstract BigDecimal readDecimal(Type type) throws IOException;

    protected abstract Boolean readBoole() throws IOException;

    protected abstract TimeData readTime(Type type) throws IOException;

    protected abstract TimestampData readDate(Type type) throws IOException;

    protected abstract TimestampData readTimestamp(Type type) throws IOException;

    protected abstract IntervalMonthData readYearMonthInterval(Type type) throws IOException;

    protected abstract IntervalSecondData readDaySecondInterval(Type type) throws IOException;

    protected abstract Object readOther() throws IOException;

    protected abstract Object readFacets() throws IOException;

    protected abstract Object readAspects() throws IOException;

    protected abstract BinaryData readBinary() throws IOException;

    protected abstract BinaryData readBit() throws IOException;

    protected abstract ClobData readClob() throws IOException;

    protected abstract BlobData readBlob() throws IOException;

    protected abstract FlobData readFlob(Type type) throws IOException;

    protected abstract Object[] readArray(Type elementType) throws IOException;

    /**
     * Reads the columns of a row in order.
     */
    public Object[] readData(Type[] colTypes) throws IOException {

        int      l    = colTypes.length;
        Object[] data = new Object[l];

        // Columns are read strictly in declared order because every format consumes its values
        // sequentially; a type list that differs from the one used to write the row misreads every
        // later column.
        for (int i = 0; i < l; i++) {
            data[i] = readData(colTypes[i]);
        }

        return data;
    }

    /**
     * Reads one value of the given type; null when the image holds a null.
     */
    public Object readData(Type type) throws IOException {

        // The null test runs before the switch, so a typed reader is reached only for a value that
        // is present.
        if (readNull()) {
            return null;
        }

        switch (type.typeCode) {

            // Type code 0 has no value to read and yields null even when the null test passes.
            case 0 :
                return null;

            case 1 :
            case 12 :
            case 100 :
            case -8 :
            case -9 :
            case 1112 :
            case 1121 :
                return readChar(type);

            case -6 :
            case 5 :
                return readSmallint();

            case 4 :
                return readInteger();

            case 25 :
            case -5 :
            case 1117 :
                return readLongO();

            case 6 :
            case 7 :
            case 8 :
                return readReal();

            case 2 :
            case 3 :
                return readDecimal(type);

            case 16 :
                return readBoole();

            case 91 :
                return readDate(type);

            case 92 :
            case 94 :
                return readTime(type);

            case 93 :
            case 95 :
                return readTimestamp(type);

            case 101 :
            case 102 :
            case 107 :
                return readYearMonthInterval(type);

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
                return readDaySecondInterval(type);

            case 14 :
            case 15 :
                return readBit();

            case 60 :
            case 61 :
            case -2 :
            case -3 :
                return readBinary();

            case 30 :
                return readBlob();

            case 40 :
                return readClob();

            case 1119 :
                return readFlob(type);

            case 1122 :
                return readFacets();

            case 1123 :
                return readAspects();

            case 50 :
                // Elements use the collection's base type; the binary format reads each through
                // readData(Type) again, so each element has its own null test.
                return readArray(type.collectionBaseType());

            default :
                // Unlisted codes of 1111 or more are read as OTHER values; e.g. code 1115 goes to
                // readOther, while an unlisted code such as 70 raises the exception below.
                if (type.typeCode >= 1111) {
                    return readOther();
                }

                throw new DataspaceException("Unsupported column type "
                                             + type.getNameString()
                                             + " in row data.");
        }
    }

    /**
     * Used when the row image is read in by the caller: the buffer grows to rowsize and the read
     * position is set after the size field.
     */
    public void resetRow(int filePos, int rowsize) {

        // mark is cleared first so that reset returns to the buffer start rather than to a mark
        // left from the previous row.
        mark = 0;

        reset();

        // The buffer only grows; a larger old array is kept, and count, not buffer.length, bounds
        // the row. Callers fill the row after this call through getBuffer, so they must fetch the
        // array again after it.
        if (buffer.length < rowsize) {
            buffer = new byte[rowsize];
        }

        this.filePos = filePos;
        size         = count = rowsize;
        // Reading starts past the 4-byte size field; e.g. with rowsize 20 the values occupy bytes
        // 4 to 19.
        pos          = 4;
    }

    /**
     * May return a different array after each resetRow, so callers should not keep it across rows.
     */
    public byte[] getBuffer() {
        return buffer;
    }
}
