package com.alvitra.ds.persist;

import com.alvitra.ds.error.Error;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.FileAccess;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The index of a log file (.idx): one fixed size record for each record of the log, in the
 * order of the log, so that the records of an object or a session can be found by offset
 * without reading the log. A record holds the type, the size in bytes of the log record, the
 * ids of the dataspace and of the object (-1 when there is none), the id of the session and the
 * offset of the log record.
 */
public class LogFileIndex {

    public static final int RECORD_SIZE = 1 + 4 + 8 + 8 + 8 + 8;

    private final String     fileName;
    private final FileAccess fileAccess;
    private DataOutputStream out;
    private long             logOffset;

    public LogFileIndex(String fileName, FileAccess fileAccess) {
        this.fileName   = fileName;
        this.fileAccess = fileAccess;
    }

    /**
     * Opens the index to add records: after the records that are there when append is true,
     * as a new index otherwise.
     */
    public synchronized void openForWrite(boolean append) {

        try {
            if (!append) {
                fileAccess.removeElement(fileName);
            }

            out = new DataOutputStream(new BufferedOutputStream(
                new java.io.FileOutputStream(fileName, append)));
            logOffset   = 0;
        } catch (IOException e) {
            throw Error.error(452, e);
        }
    }

    /**
     * Sets the offset in the log of the next record, when the log does not start empty.
     */
    public synchronized void setLogOffset(long offset) {
        logOffset = offset;
    }

    /**
     * Adds the record of a log record of the given size.
     */
    public synchronized void indexLogRecord(LogRecordType type, int size, long dataspaceId,
                                            long objectId, Session session) {

        if (out == null) {
            return;
        }

        try {
            out.writeByte(type.code);
            out.writeInt(size);
            out.writeLong(dataspaceId);
            out.writeLong(objectId);
            out.writeLong(session == null ? -1
                                          : session.getId());
            out.writeLong(logOffset);

            logOffset += size;
        } catch (IOException e) {
            throw Error.error(452, e);
        }
    }

    public synchronized void synch() {

        if (out == null) {
            return;
        }

        try {
            out.flush();
        } catch (IOException e) {
            throw Error.error(452, e);
        }
    }

    public synchronized void close() {

        if (out == null) {
            return;
        }

        try {
            out.close();
        } catch (IOException e) {
            throw Error.error(452, e);
        } finally {
            out = null;
        }
    }

    public String getFileName() {
        return fileName;
    }
}
