package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;
import com.alvitra.lib.txfs.exceptions.TransactionException;

import java.io.File;
import java.io.IOException;

/**
 * Defines file action that deletes one file from file system. If transaction
 * that contains this action is rollbacked then original file is restored from
 * backup.
 * <p>
 * When the transaction is rolled back the file is restored from backup:<br/>
 * <code>* [baseName].[guid].deleted -> [baseName]</code><br/>
 * If the transaction is committed the file is not restored:<br/>
 * <code>* [baseName].[guid].deleted is released</code>
 * </p>
 * 
 * 
 */
public class DeleteFileAction extends AbstractFileAction implements FileAction
{
    /**
     * Constructs an instance of DeleteFileAction with specified file
     * description.
     * 
     * @param guid
     *            a transaction guid
     * @param workDir
     *            a directory where working files stored
     * @param filePath
     *            a full path to the resource file
     */
    public DeleteFileAction(final String guid, final String workDir, final String filePath)
    {
        // The parent constructor requires the file to exist and locks it under this guid.
        super(guid, workDir, filePath);
    }

    /**
     * <p>
     * This method is invoked when DeleteFileAction object enlisted.<br/>
     * Deletes a file if there is permit. Saves it as backup for rollback.
     * </p>
     * <p>
     * A file is deleted in following format: file -> [baseName].[guid].deleted.
     * </p>
     * <p>
     * If there is an already backup file it is deleted before starting.
     * </p>
     * 
     * @throws ResourceException
     *             if cannot delete an original file
     */
    @Override
    public void action()
    {
        if (isCanceled())
        {
            Trace.logDebug(this, "Delete action has been canceled: " + toString());
            return;
        }

        Trace.logDebug(this, "Start action 'delete' " + file.getPath());

        checkFileState(file.getPath());

        Trace.logDebug(this, "Start creating backup for " + file);
        try
        {
            // The handle may have been closed by an earlier undo or cleanUp, so it is reopened
            // before the rename.
            if (!fileRaf.getFD().valid())
            {
                fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
            }

            if (backupFile != null && backupFile.exists())
            {
                // A repeated run first removes its earlier backup; cleanUp also releases all locks
                // held by this action.
                cleanUp();
            }

            // Example: log.txt with guid g1 becomes log.txt.g1.deleted in the same directory, so
            // the rename is not a cross-device move.
            backupFile = new File(file.getParentFile(), file.getName() + "." + guid + ".deleted");

            // The lock must be dropped before the rename, which may fail on an open file.
            FileAllocationMap.closeFile(guid, file.getPath(), fileRaf);
            boolean isRenamed = file.renameTo(backupFile);
            if (!isRenamed)
            {
                throw new IOException("Cannot rename resource to backup: from '" + file.getAbsolutePath() + "' to '"
                        + backupFile.getAbsolutePath() + "'");
            }

            // Set only after a successful rename, so undo never tries to restore a file that was
            // not moved.
            performed = true;
            // The backup stays locked under the guid so nothing else alters it before commit or
            // rollback.
            backupFileRaf = FileAllocationMap.getRandomAccessFile(guid, backupFile.getPath());

            Trace.logDebug(this,
                    "The backup is created for '" + file.getPath() + "' as '" + backupFile.getPath() + "'");

        }
        catch (IOException e)
        {
            Trace.logError(this, "Exception while creating backup for " + file.getPath());
            releaseLocks();
            throw new ResourceException("Cannot create backup file", e);
        }

        Trace.logDebug(this, "Finish action 'delete' " + file.getPath());
    }

    /**
     * <p>
     * Restores a file which was deleted by the current transaction. It replaces
     * the file in following format: [baseName].[guid].deleted -> [baseName].
     * <p>
     * If a file with the original name exists again it will be deleted and the
     * backup will be renamed instead.
     * </p>
     * <p>
     * If transaction is prepared or performed this action is undone, so
     * original file is restored form backup.
     * </p>
     * 
     * @throws TransactionException
     *             if rollback of the file is impossible
     */
    @Override
    public void undo()
    {
        if (!performed)
        {
            releaseLocks();
            throw new IllegalStateException("Undo before action");
        }

        Trace.logDebug(this, "Start undo action 'delete' " + file.getPath());
        try
        {
            checkFileState(backupFile.getPath());
            // A file that reappeared under the original name is deleted so the backup can take its
            // place.
            if (file.exists())
            {
                boolean isDeleted = file.delete();
                if (!isDeleted)
                {
                    throw new ResourceException("Cannot delete original resource to restore "
                            + "them from backup: " + file.getAbsolutePath());
                }
            }
            FileAllocationMap.closeFile(guid, backupFile.getPath(), backupFileRaf);
            // Both handles are closed before renaming; closeFile receives fileRaf even though it
            // was already closed in action().
            FileAllocationMap.closeFile(guid, file.getPath(), fileRaf);

            boolean isRenamed = backupFile.renameTo(file);

            if (!isRenamed)
            {
                throw new IOException("Cannot rename backup to original resource: from '"
                        + backupFile.getAbsolutePath() + "' to '" + file.getAbsolutePath() + "'");
            }
        }
        catch (IOException e)
        {
            Trace.logError(this, "Cannot perform undo: " + file.getPath());
            throw new TransactionException("Cannot perform undo", e);
        }
        finally
        {
            // Runs on failure as well, so a failed undo still drops this transaction's locks.
            releaseLocks();
        }

        // Skipped if an exception is thrown, so a failed undo leaves performed true and it can be
        // tried again.
        performed = false;

        Trace.logDebug(this, "Finish undo action 'delete' " + file.getPath());
    }

    /**
     * Returns a string representation of this action.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "{id:" + getId() + ",action:delete,srcFile:'" + file.getPath() + "'}";
    }
}
