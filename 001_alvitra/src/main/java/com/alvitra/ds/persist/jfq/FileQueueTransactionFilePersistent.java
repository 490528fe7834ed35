/*
 * Defines what a per-queue-file transaction log provides: opening it, persisting a transaction,
 * clearing it, and moving or merging it into another queue file, with a shared rule for the log's
 * path.
 */
package com.alvitra.ds.persist.jfq;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public interface FileQueueTransactionFilePersistent {
    enum TransactionPersistentType {
        NIO, RAF, NONE;
    }

    Path getFilePath();
    void init() throws IOException;
    void close();

    long lengthOfData() throws IOException;
    void persistTransaction(FileQueueMinMaxKeysHolder minMaxKeysHolder, byte[] buffer, int offset, int size)
            throws IOException;
    void clear() throws IOException;
    void reassignTo(FileQueueFile toFile) throws IOException;
    void mergeTo(FileQueueFile toFile) throws IOException;

    /**
     * The log sits beside the queue file with "_tx.log" appended to its name, so /data/q1 gives
     * /data/q1_tx.log; the path must have a parent.
     */
    static Path buildTransactionFilepath(Path filepath) {
        return Paths.get(filepath.getParent().toString(),
                filepath.getFileName() + "_tx.log");
    }

}
