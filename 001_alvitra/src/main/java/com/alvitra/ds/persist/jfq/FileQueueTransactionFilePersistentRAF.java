/*
 * Keeps the transaction log as a plain file with no header, whose whole content is the latest
 * transaction's bytes, so its data length is simply the file length. init opens the file for
 * reading and writing, then reads the row count and min and max keys back through a separate
 * read-only handle. persistTransaction replaces the content, clear empties it, and mergeTo appends
 * it to another queue file.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileQueueTransactionFilePersistentRAF implements FileQueueTransactionFilePersistent {
    private final FileQueueFile originalFile;
    private Path transactionFilepath;
    private final FileQueueMinMaxKeysHolder minMaxKeysHolder;

    private RandomAccessFile file;
    private long transactionDataLength;

    public FileQueueTransactionFilePersistentRAF(FileQueueFile originalFile) {
        this.originalFile = originalFile;
        transactionFilepath = FileQueueTransactionFilePersistent.buildTransactionFilepath(originalFile.getFilepath());
        minMaxKeysHolder = new FileQueueMinMaxKeysHolder(originalFile.getQueueFilesManager().getTypesKeyHolder());
    }

    @Override
    public Path getFilePath() {
        return transactionFilepath;
    }

    @Override
    public void init() throws IOException {
        // Repeat calls are ignored while the file is open.
        if (file != null) {
            return;
        }
        final boolean newFile = !Files.exists(transactionFilepath);
        if (newFile) {
            Files.createFile(transactionFilepath);
        }

        file = new RandomAccessFile(transactionFilepath.toFile(), "rw");
        // The reader uses its own read-only handle, closed by the try block, so the write handle's
        // position is untouched.
        try (FileQueueBinaryReader reader = new FileQueueBinaryReader(
                new FileQueueReaderAccessSimple(transactionFilepath),
                originalFile.getQueueFilesManager().getTypesKeyHolder())) {
            minMaxKeysHolder.setMinKeys(reader.getMinKeys());
            minMaxKeysHolder.setMaxKeys(reader.getMaxKeys());
            minMaxKeysHolder.setRowsCount(reader.getRowsCount());
        }

        transactionDataLength = file.length();
    }

    @Override
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException exception) {
                Trace.logException(this, exception, true);
            }
            file = null;
        }
    }

    @Override
    public long lengthOfData() throws IOException {
        return transactionDataLength;
    }

    @Override
    public void persistTransaction(FileQueueMinMaxKeysHolder minMaxKeysHolder, byte[] buffer, int offset, int size)
            throws IOException {
        // Row counters in the buffer start at rowsCount + 1, and the returned count is added to
        // this log's row count after the write.
        final int count = FileQueueBinaryUtils.initRowCountersInBuffer(buffer, offset, size,
                minMaxKeysHolder.getRowsCount() + 1);
        // Writes from offset 0 and then truncates to size, so a shorter transaction leaves no tail
        // of the previous one; only the latest transaction is kept.
        file.seek(0);
        file.write(buffer, offset, size);
        file.setLength(size);
        transactionDataLength = size;

        this.minMaxKeysHolder.incrementRowsCount(count);
        this.minMaxKeysHolder.reassignKeysFrom(minMaxKeysHolder);
    }

    @Override
    public void clear() throws IOException {
        file.setLength(0);
        transactionDataLength = 0;
        minMaxKeysHolder.reset();
    }

    @Override
    public void reassignTo(FileQueueFile toFile) throws IOException {
        // The rename needs the file closed, and a failed rename leaves it closed. The new handle
        // is opened without rereading keys, so transactionDataLength and the keys carry over.
        close();
        final Path newFilepath = FileQueueTransactionFilePersistent.buildTransactionFilepath(toFile.getFilepath());
        if (!transactionFilepath.toFile().renameTo(newFilepath.toFile())) {
            throw new IOException("Failed to rename file '" + transactionFilepath + "' to '" + newFilepath + "'.");
        }
        transactionFilepath = newFilepath;
        file = new RandomAccessFile(transactionFilepath.toFile(), "rw");
    }

    @Override
    public void mergeTo(FileQueueFile toFile) throws IOException {
        if (transactionDataLength > 0) {
            file.seek(0);
            // Reads the whole file into one array, so its length must fit an int.
            byte[] buffer = new byte[(int) transactionDataLength];
            file.read(buffer, 0, (int) transactionDataLength);
            toFile.append(minMaxKeysHolder, buffer, 0, (int) transactionDataLength);
        }
    }
}
