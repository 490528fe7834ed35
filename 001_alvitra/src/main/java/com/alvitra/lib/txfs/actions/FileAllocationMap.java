package com.alvitra.lib.txfs.actions;

import com.alvitra.lib.txfs.exceptions.ResourceException;
import com.alvitra.lib.txfs.exceptions.TransactionException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static map of files opened by transactions. This map is static, meaning that it is the
 * same across the current jvm. The class keeps the mapping from transaction id to opened files
 * and from files to the transaction that holds them. It assumes that only one transaction can
 * have access to and modify a particular file.
 */
public class FileAllocationMap {
    /**
     * Keyed by transaction id, then by file path, holding the stream that transaction opened for
     * each file. Each synchronized map is atomic per call only, so a check followed by a put is
     * not atomic as a pair.
     */
    private static final Map<String, Map<String, RandomAccessFile>> txToFileMap =
            Collections.synchronizedMap(new HashMap<String, Map<String, RandomAccessFile>>());
    /**
     * Reverse index from file path to the owning transaction id; a path with no entry is free.
     * Both maps must be updated together or a file stays locked with no stream to close.
     */
    private static final Map<String, String> filesToTx =
            Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Prepare file to be read or updated. It assigns the file to the transaction and opens
     * a RandomAccessFile stream.
     *
     * @param txId Transaction id.
     * @param filePath File to get.
     * @return An opened RandomAccessFile.
     * @throws FileNotFoundException in the case if file cannot be opened.
     */
    public static RandomAccessFile getRandomAccessFile(String txId, String filePath) throws FileNotFoundException {
        if (txId == null) {
            throw new IllegalArgumentException("Transaction id should be null");
        }
        if (filePath == null) {
            throw new IllegalArgumentException("File is undefined");
        }
        // The first transaction to ask for a path claims it, and later calls from that same
        // transaction reuse the claim.
        String tx = filesToTx.get(filePath);
        if (tx == null) {
            filesToTx.put(filePath, txId);
        } else if (!tx.equals(txId)) {
            // A different transaction asking for a held path fails here, before any stream is
            // opened for it.
            throw new ResourceException("File is locked by another transaction: " + filePath);
        }

        Map<String, RandomAccessFile> fileMap = txToFileMap.get(txId);
        if (fileMap == null) {
            fileMap = new HashMap<String, RandomAccessFile>();
            txToFileMap.put(txId, fileMap);
        }

        RandomAccessFile raf = fileMap.get(filePath);
        if (raf == null) {
            // Mode "rw" creates the file when it is missing, so calling this also creates an empty
            // file at the path.
            raf = new RandomAccessFile(filePath, "rw");
            fileMap.put(filePath, raf);
        }
        return raf;
    }

    /**
     * Close file and release it from the transaction.
     * @param txId Transaction id.
     * @param filePath File to be closed
     * @param raf Opened file stream.
     * @throws IOException exception while operation.
     */
    public static void closeFile(final String txId, final String filePath, final RandomAccessFile raf)
            throws IOException {
        if (txId == null) {
            throw new IllegalArgumentException("Transaction id should be null");
        }
        if (filePath == null) {
            throw new IllegalArgumentException("File is undefined");
        }
        if (raf == null) {
            throw new IllegalArgumentException("RandomAccessFile is null");
        }

        // Closing a path that nobody holds does nothing, so releasing twice is harmless.
        String tx = filesToTx.get(filePath);
        if (tx == null) {
            // file is not held by any transaction
            return;
        }
        if (!tx.equals(txId)) {
            throw new ResourceException("File is locked by another transaction: " + filePath);
        }
        Map<String, RandomAccessFile> fileMap = txToFileMap.get(txId);
        if (fileMap == null) {
            throw new TransactionException("No such transaction: " + txId);
        }
        RandomAccessFile rafInMap = fileMap.get(filePath);
        if (rafInMap == null) {
            return;
        }
        // Only the exact stream recorded for this transaction and path may close it; any other
        // stream is rejected and the lock is kept.
        if (!raf.equals(rafInMap)) {
            throw new IllegalArgumentException("Trying to close wrong file: the provided one" +
                    " does not belong to transaction");
        }

        // The stream is closed before the path is released, so another transaction cannot claim a
        // path whose stream is still open.
        raf.close();
        fileMap.remove(filePath);
        filesToTx.remove(filePath);
    }

    /**
     * Closes every recorded stream and forgets all claims for every transaction in the JVM. If one
     * close throws, the maps are not cleared.
     */
    public static void cleanUp() throws IOException {
        // close files for all transactions
        for (Map<String, RandomAccessFile> fileMap : txToFileMap.values()) {
            for (RandomAccessFile raf : fileMap.values()) {
                raf.close();
            }
        }
        filesToTx.clear();
        txToFileMap.clear();
    }

}
