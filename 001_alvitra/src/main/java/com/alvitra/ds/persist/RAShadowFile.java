package com.alvitra.ds.persist;

import org.hsqldb.lib.InputStreamInterface;
import org.hsqldb.lib.InputStreamWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.BitSet;

/**
 * The incremental backup of a data file: before a page of the saved part of the data file is
 * changed for the first time, its bytes are copied here. Restoring the pages gives the data file
 * back as it was saved. The file starts with the checkpoint id and the length of the saved data
 * file; each page follows as its offset, its length and its bytes.
 */
public class RAShadowFile {

    static final int HEADER_SIZE = 16;

    final String           shadowFileName;
    final RandomAccessFile source;
    final long             maxSize;
    final int              pageSize;
    final BitSet           bitMap = new BitSet();
    RandomAccessFile       dest;
    byte[]                 buffer;

    /**
     * @param source the data file
     * @param shadowFileName the backup file
     * @param checkpointId the checkpoint of the saved data file
     * @param maxSize the length of the saved data file; later parts need no copy
     * @param pageSize the size of the pages copied
     */
    RAShadowFile(RandomAccessFile source, String shadowFileName, long checkpointId,
                 long maxSize, int pageSize) throws IOException {

        this.source         = source;
        this.shadowFileName = shadowFileName;
        this.maxSize        = maxSize;
        this.pageSize       = pageSize;
        this.buffer         = new byte[pageSize];

        new File(shadowFileName).delete();

        dest = new RandomAccessFile(shadowFileName, "rw");

        dest.writeLong(checkpointId);
        dest.writeLong(maxSize);
        dest.getFD().sync();
    }

    /**
     * Copies the pages that the bytes from fileOffset to fileOffset + size fall on, when they
     * have not been copied yet; the pages are synced before the data file changes.
     */
    synchronized void copy(long fileOffset, int size) throws IOException {

        if (fileOffset >= maxSize) {
            return;
        }

        long endOffset  = Math.min(fileOffset + size, maxSize);
        int  startPage  = (int) (fileOffset / pageSize);
        int  endPage    = (int) ((endOffset - 1) / pageSize);
        boolean written = false;

        for (int page = startPage; page <= endPage; page++) {
            if (bitMap.get(page)) {
                continue;
            }

            long position = (long) page * pageSize;
            int  length   = (int) Math.min(pageSize, maxSize - position);

            source.seek(position);
            source.readFully(buffer, 0, length);
            dest.seek(dest.length());
            dest.writeLong(position);
            dest.writeInt(length);
            dest.write(buffer, 0, length);
            bitMap.set(page);

            written = true;
        }

        if (written) {
            dest.getFD().sync();
        }
    }

    synchronized void close() throws IOException {

        if (dest != null) {
            dest.getFD().sync();
            dest.close();

            dest = null;
        }
    }

    /**
     * A stream of the backup file as it is now, for an online backup.
     */
    public InputStreamInterface getInputStream() {

        try {
            long length = dest == null ? new File(shadowFileName).length()
                                       : dest.length();
            InputStreamWrapper stream =
                new InputStreamWrapper(new FileInputStream(shadowFileName));

            stream.setSizeLimit(length);

            return stream;
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(452, e);
        }
    }

    /**
     * Writes the pages of the backup file back into the data file and cuts the data file to its
     * saved length.
     *
     * @return the checkpoint id of the restored data file
     */
    static long restoreFile(String shadowFileName, String dataFileName) throws IOException {

        long checkpointId;

        try (RandomAccessFile shadow = new RandomAccessFile(shadowFileName, "r");
                RandomAccessFile data = new RandomAccessFile(dataFileName, "rw")) {
            checkpointId = shadow.readLong();

            long   originalLength = shadow.readLong();
            long   fileLength     = shadow.length();
            byte[] page           = new byte[4096];

            while (shadow.getFilePointer() + 12 <= fileLength) {
                long position = shadow.readLong();
                int  length   = shadow.readInt();

                if (shadow.getFilePointer() + length > fileLength) {

                    // a page that was being copied when the process stopped was not yet used
                    break;
                }

                if (page.length < length) {
                    page = new byte[length];
                }

                shadow.readFully(page, 0, length);
                data.seek(position);
                data.write(page, 0, length);
            }

            data.setLength(originalLength);
            data.getFD().sync();
        }

        return checkpointId;
    }
}
