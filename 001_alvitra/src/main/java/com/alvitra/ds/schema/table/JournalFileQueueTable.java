/*
 * Defines a read-only table whose rows live in journal queue files handled by a
 * FileQueueFilesManager. Directory, file size, flush timeout, buffer size, transaction persistence
 * and file naming are plain fields that compile copies into the manager, so they must be set
 * before compile to take effect. compile builds the directory provider and a row-key holder from
 * the columns and indexes, initializes the manager, then hands it to every index. close and
 * destroy forward to the manager once it exists.
 */
package com.alvitra.ds.schema.table;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.jfq.FileQueueFilenameProvider;
import com.alvitra.ds.persist.jfq.FileQueueFilesDirectoryProvider;
import com.alvitra.ds.persist.jfq.FileQueueFilesManager;
import com.alvitra.ds.persist.jfq.FileQueueRowTypesKeysHolder;
import com.alvitra.ds.persist.jfq.FileQueueTransactionFilePersistent;
import com.alvitra.ds.persist.jfq.IndexJFQ;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileQueueCollection;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.utils.Utils;

import java.util.regex.Pattern;

public class JournalFileQueueTable extends Table {

    private final JournalFileQueueCollection parent;

    /**
     * Relative name; compile appends a slash and the escaped schema name and resolves the result
     * against the dataspace location.
     */
    private String fileDirectoryPath = "jfq";

    private long maxFileSizeBytes;

    private long writeFlushTimeout = 1000;

    private long writeBufferSizeBytes = 16 * 1024;

    private FileQueueTransactionFilePersistent.TransactionPersistentType transactionPersistentType = FileQueueTransactionFilePersistent.TransactionPersistentType.NONE;

    private FileQueueFilenameProvider filenameProvider;

    private FileQueueFilesManager filesManager;

    public JournalFileQueueTable(DataspaceStore database, NameManager.ObjectName name, JournalFileQueueCollection parent) {
        super(database, name, 15);

        this.parent = parent;
        isReadOnly = true;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject) {
        super.compile(session, parentObject);

        try {
            FileQueueFilesDirectoryProvider fileDirectoryProvider = new FileQueueFilesDirectoryProvider(session.dataspaceStore.dataspaceLocation, fileDirectoryPath + "/" + FileQueueFilenameProvider.escapeFilename(getObjectName().schema.getStatementName()));
            fileDirectoryProvider.init();

            // Each index adds its columns and uniqueness as a key, in indexList order, before the
            // holder is passed to the manager.
            FileQueueRowTypesKeysHolder rowKeysProvider = new FileQueueRowTypesKeysHolder(getColumnTypes());
            for (Index index : indexList) {
                rowKeysProvider.addKey(index.getColumns(), index.isUnique());
            }

            // A provider set through setFilenameProvider takes precedence; otherwise names derive
            // from the table name.
            filesManager = new FileQueueFilesManager(fileDirectoryProvider,
                    filenameProvider != null ? filenameProvider : new JournalFileQueueTableFilenameProvider(getObjectName()),
                    rowKeysProvider
            );

            filesManager.setMaxFileSizeBytes(maxFileSizeBytes);
            filesManager.setTransactionPersistentType(transactionPersistentType);
            filesManager.setFlushTimeout(writeFlushTimeout);
            filesManager.setWriteBufferSizeBytes(writeBufferSizeBytes);

            filesManager.init();
            // Runs only after filesManager.init; the cast expects every index to be an IndexJFQ,
            // and any other kind throws ClassCastException here.
            for (Index index : indexList) {
                ((IndexJFQ)index).init(filesManager);
            }
        } catch (Exception e) {
            // Any failure in directory setup or manager or index init is rethrown with the
            // formatted cause chain; filesManager may already be assigned by then.
            throw new DataspaceException("Failed to initialize queue files manager." + " Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
        }
    }

    public void close() {
        // Null when compile never ran or failed before the manager was created, making close and
        // destroy do nothing.
        if (filesManager != null) {
            filesManager.close();
        }
    }

    public void destroy() {
        if (filesManager != null) {
            filesManager.deleteAll();
        }
    }

    public String getFileDirectoryPath() {
        return fileDirectoryPath;
    }

    public void setFileDirectoryPath(String fileDirectoryPath) {
        this.fileDirectoryPath = fileDirectoryPath;
    }

    public long getMaxFileSizeBytes() {
        return maxFileSizeBytes;
    }

    public void setMaxFileSizeBytes(long maxFileSizeBytes) {
        this.maxFileSizeBytes = maxFileSizeBytes;
    }

    public long getWriteFlushTimeout() {
        return writeFlushTimeout;
    }

    public void setWriteFlushTimeout(long flushTimeout) {
        this.writeFlushTimeout = flushTimeout;
    }

    public long getWriteBufferSizeBytes() {
        return writeBufferSizeBytes;
    }

    public void setWriteBufferSizeBytes(long writeBufferSizeBytes) {
        this.writeBufferSizeBytes = writeBufferSizeBytes;
    }

    public FileQueueTransactionFilePersistent.TransactionPersistentType getTransactionPersistentType() {
        return transactionPersistentType;
    }

    public void setTransactionPersistentType(FileQueueTransactionFilePersistent.TransactionPersistentType transactionPersistentType) {
        this.transactionPersistentType = transactionPersistentType;
    }

    public FileQueueFilenameProvider getFilenameProvider() {
        return filenameProvider;
    }

    public void setFilenameProvider(FileQueueFilenameProvider filenameProvider) {
        this.filenameProvider = filenameProvider;
    }

    public FileQueueFilesManager getFilesManager() {
        return filesManager;
    }

    /**
     * Names files as the escaped object name, an underscore, the current time in milliseconds and
     * a jfq extension. For a name that escaping leaves as orders, getNextFilename returns orders_
     * plus the millisecond count plus .jfq, and the pattern matches orders_123.jfq; since the
     * digit group may be empty it also matches orders_.jfq.
     */
    public static class JournalFileQueueTableFilenameProvider implements FileQueueFilenameProvider {

        private final String baseFilename;

        private final String filenamePattern;

        private final static String FILE_EXTENSION = "jfq";

        public JournalFileQueueTableFilenameProvider(NameManager.ObjectName objectName) {
            this(objectName.name);
        }

        public JournalFileQueueTableFilenameProvider(String objectName) {
            baseFilename = FileQueueFilenameProvider.escapeFilename(objectName) + "_";
            // Pattern.quote makes the base match literally, so characters in the escaped name are
            // not read as regex syntax.
            filenamePattern = Pattern.quote(baseFilename) + "(\\d*)\\." + FILE_EXTENSION;
        }

        @Override
        public String buildBaseFilename() {
            return baseFilename;
        }

        @Override
        public String getNextFilename() {
            return baseFilename + System.currentTimeMillis() + "." + FILE_EXTENSION;
        }

        @Override
        public String getFilenamePattern() {
            return filenamePattern;
        }
    }
}
