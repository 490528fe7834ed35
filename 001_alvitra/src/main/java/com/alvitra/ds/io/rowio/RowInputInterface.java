package com.alvitra.ds.io.rowio;

import com.alvitra.ds.types.Type;

import java.io.IOException;

/**
 * Reads the image of a row: from a data file, a file table line, a log line or the network.
 */
public interface RowInputInterface {

    /**
     * The position of the row in its file (a byte offset, a scaled offset or a row number).
     */
    int getPos();

    /**
     * The size of the row image in bytes.
     */
    int getSize();

    int readType() throws IOException;

    String readString() throws IOException;

    int readInt() throws IOException;

    long readLong() throws IOException;

    Object readData(Type type) throws IOException;

    Object[] readData(Type[] colTypes) throws IOException;

    /**
     * Prepares the buffer to take a row image of rowsize bytes read from filePos.
     */
    void resetRow(int filePos, int rowsize);

    byte[] getBuffer();

    /**
     * In types check mode, OTHER values are returned as raw bytes (OtherTypeBytesWrapper) instead
     * of being deserialized, so that unreadable values can be found.
     */
    void setTypesCheck(boolean typesCheck);

    boolean isTypesCheck();
}
