package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.AbstractRowInputText;

import java.io.IOException;

/**
 * The input and output of the file of a file table: the lines of its rows, its header lines and
 * the positions of its rows.
 */
public interface FileTableIOManager {

    /**
     * The position where the rows start, after the mark of a compressed file.
     */
    long readMagic() throws IOException;

    int readHeaderLine() throws IOException;

    /**
     * Reads the given count of header lines.
     *
     * @return the length in bytes of the header lines
     */
    int readHeaderLines(int lines) throws IOException;

    String getHeaderLine();

    /**
     * Writes the header line of an empty file.
     *
     * @return the position after the header
     */
    int writeHeader(String header, String encoding);

    /**
     * The next row from the position pos whose line the row input accepts, or null at the end
     * of the file; getLastPos then gives the position of its line.
     */
    AbstractRowInputText readNextRow(long pos);

    long getLastPos();

    /**
     * Reads the line of the row into the row input.
     */
    void readRow(CachedObject object) throws IOException;

    void writeRow(CachedObject object);

    /**
     * Clears the line of a deleted row.
     */
    void clearRowImage(CachedObject row);

    /**
     * Gives the row its position at the end of the file.
     *
     * @return the end of the file after the row
     */
    long allocateRow(CachedObject object);

    void setFileFreePosition(long position);

    long getFileLength() throws IOException;

    void truncate();

    /**
     * Goes back to the start of the file.
     */
    void reset();

    void setForStream(boolean isForStream);

    int getLineNumber();

    /**
     * Writes a compressed copy of a plain file, or a plain copy of a compressed file.
     */
    void convert(String targetFileName, FileTableCache cache);
}
