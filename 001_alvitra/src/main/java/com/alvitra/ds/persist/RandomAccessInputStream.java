/*
 * Adapts a random access file to an InputStream that reads from the current file pointer up to the
 * file length. The stream keeps no position of its own: read, skip, seek and reset all move the
 * file pointer, and mark only records it so reset can seek back.
 */
package com.alvitra.ds.persist;

import com.alvitra.lib.file.RandomAccessInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over a random access file: it reads from the current position, can seek, and rewinds
 * to its mark with reset, so that line readers can go back to a position of the file.
 */
public class RandomAccessInputStream extends InputStream {

    private final RandomAccessInterface file;
    private long                        markPosition;

    public RandomAccessInputStream(RandomAccessInterface file) {
        this.file = file;
    }

    public int read() throws IOException {

        if (file.getFilePointer() >= file.length()) {
            return -1;
        }

        // The mask keeps the result in 0..255, the range a byte read must have, leaving -1 to the
        // end check above.
        return file.read() & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {

        if (len == 0) {
            return 0;
        }

        long remaining = file.length() - file.getFilePointer();

        if (remaining <= 0) {
            return -1;
        }

        // The read is capped by what is left: asking for 100 bytes with 40 left reads 40 and
        // returns 40.
        int count = (int) Math.min(len, remaining);

        file.read(b, off, count);

        return count;
    }

    public long skip(long n) throws IOException {

        if (n <= 0) {
            return 0;
        }

        long position = file.getFilePointer();
        long count    = Math.min(n, file.length() - position);

        file.seek(position + count);

        return count;
    }

    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readlimit) {

        try {
            markPosition = file.getFilePointer();
        } catch (IOException e) {
            // When the pointer cannot be read the mark falls back to 0, the start of the file;
            // readlimit is ignored since any position can be sought again.
            markPosition = 0;
        }
    }

    public void reset() throws IOException {
        // Before any mark, markPosition is 0, so reset goes to the start.
        file.seek(markPosition);
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    public long getFilePointer() throws IOException {
        return file.getFilePointer();
    }

    public long getSize() throws IOException {
        return file.length();
    }

    public boolean setLength(long length) {
        return file.setLength(length);
    }

    public void synch() throws IOException {
        file.synch();
    }

    public void close() throws IOException {
        file.close();
    }
}
