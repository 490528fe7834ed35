package com.alvitra.ds.persist.jfq;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

/**
 * Writes each append directly at the end of the file.
 */
public class FileAppendableWriterRAF implements FileAppendableWriter {

    private final RandomAccessFile file;

    public FileAppendableWriterRAF(Path filepath) throws IOException {

        file = new RandomAccessFile(filepath.toFile(), "rw");

        file.seek(file.length());
    }

    public synchronized void append(byte[] bytes, int offset, int size) throws IOException {
        file.write(bytes, offset, size);
    }

    public synchronized long length() throws IOException {
        return file.length();
    }

    /**
     * The bytes are written at each append; flush forces them to the disk.
     */
    public synchronized void flush() throws IOException {
        file.getFD().sync();
    }

    public synchronized void close() throws IOException {
        file.close();
    }
}
