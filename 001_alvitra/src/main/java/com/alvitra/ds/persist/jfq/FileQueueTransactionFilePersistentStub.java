/*
 * Implements the transaction log contract with no storage: it reports the same _tx.log path as the
 * other implementations but never creates, reads or writes that file, and every operation does
 * nothing.
 */
package com.alvitra.ds.persist.jfq;

import java.io.IOException;
import java.nio.file.Path;

public class FileQueueTransactionFilePersistentStub implements FileQueueTransactionFilePersistent {
    private final Path transactionFilepath;

    public FileQueueTransactionFilePersistentStub(FileQueueFile originalFile) {
        this.transactionFilepath = FileQueueTransactionFilePersistent.buildTransactionFilepath(originalFile.getFilepath());
    }

    @Override
    public Path getFilePath() {
        return transactionFilepath;
    }

    @Override
    public void init() throws IOException {
        // NOP
    }

    @Override
    public void close() {
        // NOP
    }

    /**
     * Always zero, since persistTransaction stores nothing.
     */
    @Override
    public long lengthOfData() throws IOException {
        return 0;
    }

    /**
     * Neither the buffer's row counters nor any keys or counts are touched.
     */
    @Override
    public void persistTransaction(FileQueueMinMaxKeysHolder minMaxKeysHolder, byte[] buffer, int offset, int size)
            throws IOException  {
        // NOP
    }

    @Override
    public void clear() throws IOException {
        // NOP
    }

    @Override
    public void reassignTo(FileQueueFile toFile) {
        // NOP
    }

    @Override
    public void mergeTo(FileQueueFile toFile) throws IOException {
        // NOP
    }
}
