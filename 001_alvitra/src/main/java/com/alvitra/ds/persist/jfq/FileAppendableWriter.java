package com.alvitra.ds.persist.jfq;

import java.io.IOException;

/**
 * Appends bytes to the end of a file queue file.
 */
public interface FileAppendableWriter {

    void append(byte[] bytes, int offset, int size) throws IOException;

    /**
     * The length of the file with the bytes appended, written or not yet.
     */
    long length() throws IOException;

    /**
     * Writes the appended bytes to the file.
     */
    void flush() throws IOException;

    void close() throws IOException;
}
