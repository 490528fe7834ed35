/*
 * Keeps a static registry of file transactions keyed by GUID and hands out file handles opened
 * under an isolation level. A caller creates a transaction through a createTransaction overload,
 * which starts it and registers it. The caller then drives it by id through commit, rollback,
 * recover or abort, and an unknown id raises NoSuchTransaction. Finished transactions stay
 * registered until cleanUpCache drops them. File resources are acquired and released apart from
 * any transaction, and an exclusive resource moves the file to a temporary name until release
 * moves it back.
 */
package com.alvitra.lib.txfs.mf.admin;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.IsolationLevel;
import com.alvitra.lib.txfs.exceptions.NoSuchTransaction;
import com.alvitra.lib.txfs.exceptions.ResourceException;
import com.alvitra.lib.txfs.utils.FileLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileResourceManagerFactory
{
    /**
     * Open handle on one file; release must be called to close it and, for EXCLUSIVE, to give the
     * file back its original name.
     */
    public static class FileResource
    {
        private File originalFile;
        private IsolationLevel isolationLevel;
        private RandomAccessFile randomAccessFile;
        private FileLock fileLock;
        /**
         * Path actually opened: the original file for READ_WRITE and READ_ONLY, the temporary name
         * for EXCLUSIVE.
         */
        private File acquiredFile;

        public FileResource(final File file, final IsolationLevel isolationLevel)
        {
            originalFile = file;
            this.isolationLevel = isolationLevel;
            try
            {
                switch (isolationLevel)
                {
                    case READ_WRITE:
                        acquiredFile = originalFile;
                        randomAccessFile = new RandomAccessFile(originalFile, "rw");
                        fileLock = randomAccessFile.getChannel().tryLock();
                        break;
                    case READ_ONLY:
                        acquiredFile = originalFile;
                        randomAccessFile = new RandomAccessFile(originalFile, "r"); // no lock for read
                        break;
                    case EXCLUSIVE:
                        // The temporary file takes the original name as prefix and .xlock as
                        // suffix, in the same directory, and is deleted at once so its name is
                        // free as a rename target.
                        acquiredFile = File.createTempFile(file.getName(), ".xlock", file.getParentFile()); // TODO: get rid of race condition
                        acquiredFile.delete();
                        // Once renamed away, the file is no longer found under its usual path
                        // while it is held.
                        if ( !file.renameTo(acquiredFile) ) throw
                                new IOException("Cannot exclusively acquire file: failed to rename from original to temporary");
                        randomAccessFile = new RandomAccessFile(acquiredFile, "rw");
                        fileLock = randomAccessFile.getChannel().tryLock();
                }
            }
            catch (IOException e)
            {
                // Any IOException, including a failed rename, is traced and rethrown unchecked
                // with the original path.
                Trace.logException(this, e, true);
                throw new ResourceException("Cannot acquire resource: " + file.getAbsolutePath(), e);
            }
        }

        public void release()
        {
            try
            {
                switch (isolationLevel)
                {
                    case READ_WRITE:
                    case READ_ONLY:
                        randomAccessFile.close();
                        break;
                    case EXCLUSIVE:
                        // The file is closed before the rename back, which also drops the channel
                        // lock taken at acquisition.
                        randomAccessFile.close();
                        if ( !acquiredFile.renameTo(originalFile) ) throw
                                new IOException("Cannot exclusively acquire file: failed to rename from temporary to original");
                        break;
                }
            }
            catch (IOException e)
            {
                Trace.logException(this, e, true);
                throw new ResourceException("Cannot release resource: " + originalFile.getAbsolutePath(), e);
            }
        }

        /**
         * For EXCLUSIVE this is the temporary path, not the file the caller passed in.
         */
        public File getFile() {return acquiredFile;}

        public RandomAccessFile getRandomAccessFile()
        {
            try
            {
                // A descriptor that is no longer valid, for instance after release closed it, is
                // replaced by a fresh handle on the acquired path; the handle is opened read-only
                // only for READ_ONLY.
                if (!randomAccessFile.getFD().valid())
                {
                    randomAccessFile.close();
                    randomAccessFile = new RandomAccessFile(acquiredFile, isolationLevel == IsolationLevel.READ_ONLY? "r" : "rw");
                    fileLock = randomAccessFile.getChannel().tryLock();
                }
            }
            catch (IOException e)
            {
                Trace.logException(this, e, true);
                throw new RuntimeException(e);
            }
            return randomAccessFile;
        }
    }

    /**
     * Keyed by transaction GUID; createTransaction adds entries, and within this class only
     * cleanUpCache removes them.
     */
    private final static Map<String, FileTransaction> transactionMap = new HashMap<>();

    /**
     * Resolved once at class load from the runtime environment's startup directory;
     * setWorkDirectory affects only transactions created afterwards, since each receives the path
     * at construction.
     */
    static private String workDirectory
            = DataspaceStoreManager.getRuntimeContext().getEnvironment().
                get("alvitra.runtime.startup.dir") + File.separator + ".txfs";

    static public void setWorkDirectory(String workDirectory) {FileResourceManagerFactory.workDirectory = workDirectory;}

    static public FileTransaction createTransaction(String name)
    {
        FileTransaction tx = new FileTransaction(workDirectory);
        tx.begin(name);
        transactionMap.put(tx.getGuid(), tx);
        return tx;
    }

    /**
     * Same create, begin and register sequence as the plain overload; this one passes the
     * suspendable flag, and the next passes a recovery period and retry count.
     */
    static public FileTransaction createTransaction(String name, boolean isSuspendable)
    {
        FileTransaction tx = new FileTransaction(workDirectory, isSuspendable);
        tx.begin(name);
        transactionMap.put(tx.getGuid(), tx);
        return tx;
    }

    static public FileTransaction createTransaction(String name, long recoveryPeriod, int numberOfRetries)
    {
        FileTransaction tx = new FileTransaction(workDirectory, recoveryPeriod, numberOfRetries);
        tx.begin(name);
        transactionMap.put(tx.getGuid(), tx);
        return tx;
    }

    static public FileResource acquireResource(File file, IsolationLevel isolationLevel)
    {
        return new FileResource(file, isolationLevel);
    }

    static public void releaseResource(FileResource fileResource)
    {
        fileResource.release();
    }

    /**
     * An unknown id throws NoSuchTransaction from getTransaction; null comes back when the
     * transaction's log is not a FileLog.
     */
    static public FileLog getTransactionLog(String txId)
    {
        final FileTransaction tx = getTransaction(txId);
        if (tx != null)
        {
            final Logger logger = tx.getLog();
            return logger instanceof FileLog? (FileLog) logger : null;
        }
        return null;
    }

    /**
     * These id-based operations leave the transaction registered; cleanUpCache removes it once its
     * state is final.
     */
    static public void commit(String txId)
    {
        getTransaction(txId).commit();
    }

    static public void recover(String txId)
    {
        getTransaction(txId).recover();
    }

    static public void rollback(String txId)
    {
        getTransaction(txId).rollback();
    }

    static public void abort(String txId)
    {
        getTransaction(txId).abort(true);
    }

    static public Collection<FileTransaction> listTransactions()
    {
        // HashMap.values is a live view, so later registrations and cleanUpCache removals show
        // through it.
        return transactionMap.values();
    }

    static public FileTransaction getTransaction(String txId)
    {
        final FileTransaction tx = transactionMap.get(txId);
        if (tx == null)
            throw new NoSuchTransaction(txId);
        return tx;
    }

    static public void cleanUpCache()
    {
        // Removal goes through the iterator so the map can shrink during the loop; transactions in
        // any state other than the three listed are kept.
        for (Iterator<Map.Entry<String, FileTransaction>> it = transactionMap.entrySet().iterator(); it.hasNext(); )
            switch (it.next().getValue().getState())
            {
                case COMMITED:
                case ROLLED_BACK:
                case CANCELED:
                    it.remove();
            }
    }
}
