/*
 * Gives read-only, seekable access to one file on disk by wrapping a RandomAccessFile opened in
 * "r" mode; read, seek and length pass straight to it, and close releases the handle once.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.Trace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

public class FileQueueReaderAccessSimple implements FileQueueReaderAccess {
    private RandomAccessFile readFile;
    private Path filepath;


    /**
     * Opens the file at once, so a missing file fails here with FileNotFoundException rather than
     * on the first read.
     */
    public FileQueueReaderAccessSimple(final Path filepath) throws FileNotFoundException {
        readFile = new RandomAccessFile(filepath.toFile(), "r");
        this.filepath = filepath;
    }
    @Override
    public int read(byte[] buffer, int offset, int size) throws IOException {
        return readFile.read(buffer, offset, size);
    }

    @Override
    public Path getFilepath() { return filepath; }

    @Override
    public void close() {
        // The null check makes repeated close calls harmless; a close failure is logged, not
        // thrown, and the handle is dropped either way.
        if (readFile != null) {
            try {
                readFile.close();
            } catch (IOException exception) {
                Trace.logError(this, "File {} close error.", filepath);
                Trace.logException(this, exception, false);
            }
            readFile = null;
        }
    }

    @Override
    public long length() throws IOException {
        return readFile.length();
    }

    @Override
    public void seek(long position) throws IOException {
        readFile.seek(position);
    }
}
