package com.alvitra.ds.io.rowio;

import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlByteArrayOutputStream;

/**
 * Writes the image of a row: to a data file, a file table, a log or the network.
 */
public interface RowOutputInterface {

    void writeEnd();

    void writeSize(int size);

    void writeType(int type);

    void writeString(String value);

    void writeShort(int value);

    void writeInt(int value);

    void writeIntData(int value, int position);

    void writeLong(long value);

    void writeData(Row row, Type[] types);

    void writeData(Object[] data, Type[] types);

    void writeData(Type type, Object value);

    /**
     * Writes the first l values, or only the values of the primaryKeys columns when these are
     * given; cols, when given, holds the columns of the table by name, for formats that name the
     * values they write.
     */
    void writeData(int l, Type[] types, Object[] data, HashMappedList cols, int[] primaryKeys);

    /**
     * The storage size of the row image, padded as the file of the row requires.
     */
    int getSize(Row row);

    int getStorageSize(int size);

    HsqlByteArrayOutputStream getOutputStream();

    byte[] getBuffer();

    int size();

    void reset();

    void reset(int newSize);

    RowOutputInterface duplicate();
}
