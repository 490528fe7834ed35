package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;

import java.io.File;
import java.io.IOException;

/**
 * Defines action that copies one file to another. When this action is
 * undertaken it creates a backup for destination file. Then this action can be
 * either accepted by commit or reverted by rollback.
 * <p>
 * The copy of the source file is created in the directory of the destination
 * file with following name: [baseName].[guid].copied.
 * </p>
 * <p>
 * Implementation of this class allows to copy files in following cases:
 * </p>
 * <ul>
 * <li>destination file does not exist</li>
 * <li>destination file is a regular file</li>
 * </ul>
 * <p>
 * This class <b>does not allow</b> to copy a file to the directory, link or
 * other irregular file presumably, so it cannot replace irregular files.
 * </p>
 * 
 * 
 */
public class CopyFileAction extends TwoFilesAction implements FileAction
{
    /**
     * Creates an instance of CopyFileAction with specified 2 file descriptions
     * to copy between. In this implementation it is allowed to overwrite
     * destination file if it exists.
     * 
     * @param guid
     *            a transaction guid
     * @param workDir
     *            a working directory
     * @param srcFilePath
     *            the path to source file
     * @param dstFilePath
     *            the path to destination file
     */
    public CopyFileAction(String guid, final String workDir, final String srcFilePath, final String dstFilePath)
    {
        this(guid, workDir, srcFilePath, dstFilePath, true);

    }

    /**
     * Creates an instance of CopyFileAction with specified 2 file descriptions
     * to copy between. If one file cannot be copied to other an exception shall
     * inform on error. Also this method receives a flag that defines is
     * overwriting of destination file allowed or not. This means that if
     * overwrite is enabled it shall copy a file and if not an exception shall
     * appear if file already exists.
     * 
     * @param guid
     *            a transaction guid
     * @param workDir
     *            a working directory
     * @param srcFilePath
     *            the path to source file
     * @param dstFilePath
     *            the path to destination file
     * @param isOverwrite
     *            defines is overwrite allowed
     */
    public CopyFileAction(String guid, final String workDir, final String srcFilePath, final String dstFilePath,
            boolean isOverwrite)
    {
        super(guid, workDir, srcFilePath);

        // Set before checkOverwrite runs below, since that check reads this flag.
        this.overwrite = isOverwrite;

        if (dstFilePath == null)
        {
            // The source lock taken by the parent constructor is released before throwing.
            releaseAndThrow(new IllegalArgumentException("File path is null"));
        }

        dstFile = new File(dstFilePath);
        if (dstFile.exists() && dstFile.isDirectory())
        {
            releaseAndThrow(new ResourceException("Destination file is a directory: " + dstFile.getPath()));
        }

        // Runs before the destination lock is taken, so a refused overwrite has only the source
        // lock to release.
        checkOverwrite();

        if (dstFile.exists())
        {
            try
            {
                // A missing destination gets no handle here; finish and undo must allow dstFileRaf
                // to be null.
                dstFileRaf = FileAllocationMap.getRandomAccessFile(guid, dstFile.getPath());
            }
            catch (IOException e)
            {
                Trace.logError(this, e.getMessage());
                releaseAndThrow(new ResourceException("Cannot get lock for destination file:" + dstFile.getPath()));
            }
        }
    }

    /**
     * Copy of file is created in the directory of the destination file. If
     * destination folder does not exist it is created. If destination file
     * exists it is renamed to a backup, so it is possible to rollback this
     * operation.
     * <p>
     * If this copy action is started not only new but also previous copy is
     * removed because new one will be or can be actual.
     * </p>
     */
    @Override
    public void action()
    {
        // A cancelled action only releases locks, and performed stays false, so a later finish
        // throws.
        if (isCanceled())
        {
            releaseLocks();
            Trace.logDebug(this, "Copy action has been canceled: " + toString());
            return;
        }

        Trace.logDebug(this, "Start copy '" + file.getPath() + "' to '" + dstFile.getPath() + "'");

        try
        {

            /* Checks if ready for copying */
            checkFileState(file.getPath());
            // Overwrite is checked again because the destination may have appeared after
            // construction.
            checkOverwrite();

            if (dstFile.exists())
            {
                // Checks if another operation is holding the file
                checkFileState(dstFile.getPath());

                // Example: destination data.txt with guid g1 is kept as data.txt.g1.copied.backup
                // until commit or rollback.
                dstFileBackup = new File(dstFile.getParentFile(), dstFile.getName() + "." + guid + ".copied.backup");
                // Deletes backup if already exists
                dstFileBackup.delete();

                // Frees the file before copying
                FileAllocationMap.closeFile(guid, dstFile.getPath(), dstFileRaf);

                /* Rename the destination file for futher rollback */
                if (!dstFile.renameTo(dstFileBackup))
                {
                    dstFileBackup.delete();

                    releaseAndThrow(new ResourceException("Cannot delete destination file before copying"));
                }
                else
                {
                    dstFileBackupRaf = FileAllocationMap.getRandomAccessFile(guid, dstFileBackup.getPath());

                }

                // Set as soon as the destination is moved, so undo restores it even if the copy
                // below fails.
                performed = true;
            }
            else if (dstFile.getParentFile() != null && !dstFile.getParentFile().exists())
            {
                // Example: copying to a/b/c.txt with a missing a/b creates both directories first.
                boolean isDirectoryCreated = dstFile.getParentFile().mkdirs();
                if (!isDirectoryCreated)
                {
                    throw new IOException("Cannot create the destination folder: " + dstFile.getParent());
                }
                performed = true;
            }

            /* Making a backup of the file */
            Trace.logDebug(this, "Start creating backup for " + file.getPath());
            try
            {
                if (backupFile != null && backupFile.exists())
                {
                    cleanUp();
                }

                // The copy is staged beside the destination, so the rename in finish stays on the
                // same file system.
                backupFile = new File(dstFile.getParentFile(), file.getName() + "." + guid + ".copied");
                backupFileRaf = FileAllocationMap.getRandomAccessFile(guid, backupFile.getPath());

                // Reopens the source file if its descriptor is no longer valid
                if (!fileRaf.getFD().valid())
                {
                    fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
                }

                // The source is written into the staged copy now; the destination name only
                // receives it in finish.
                copy(file, backupFile, fileRaf, backupFileRaf);

                Trace.logDebug(this, "The backup is created for '" + file.getPath() + "' as '" + backupFile.getPath()
                        + "'");
            }
            catch (IOException e)
            {
                Trace.logError(this, "Exception while creating backup for " + file.getPath());
                releaseAndThrow(new ResourceException("Cannot create backup file", e));
            }

            performed = true;
        }
        catch (IOException e)
        {
            Trace.logError(this, "Cannot copy files: " + file.getPath() + " to " + dstFile.getPath() + " :\n" + e);
            releaseAndThrow(new ResourceException("Cannot copy files: " + file.getPath() + " to " + dstFile.getPath(),
                    e));
        }

        Trace.logDebug(this, "Finish action 'copy' '" + file.getPath() + "' to '" + dstFile.getPath());
    }

    /**
     * Finishes any changes of this action. If some changes has not been applied
     * before commit here they have to be applied, e.g. some move/rename.
     */
    @Override
    public void finish()
    {
        if (!performed)
        {
            throw new IllegalStateException("Perform action() at first");
        }

        try
        {
            // Both handles are closed before the rename, since an open file may not be renamed on
            // some platforms.
            FileAllocationMap.closeFile(guid, backupFile.getPath(), backupFileRaf);

            if (dstFileRaf != null)
            {
                FileAllocationMap.closeFile(guid, dstFile.getPath(), dstFileRaf);
            }

            // The staged copy becomes the destination; afterwards backupFile no longer exists, so
            // cleanUp finds nothing to delete.
            if (!backupFile.renameTo(dstFile))
            {
                throw new IOException("Cannot rename file '" + backupFile + "' to '" + dstFile + "'");
            }

            // The new destination is locked again under the guid until cleanUp releases it.
            dstFileRaf = FileAllocationMap.getRandomAccessFile(guid, dstFile.getPath());
        }
        catch (IOException e)
        {
            Trace.logError(this, "Cannot copy files: " + file.getPath() + " to " + dstFile.getPath() + " :\n" + e);
            releaseAndThrow(new ResourceException("Cannot copy files: " + file.getPath() + " to " + dstFile.getPath(),
                    e));
        }
    }

    /**
     * Restores copy: returns the rewritten file back.
     * 
     * @throws ResourceException
     *             if original file cannot be restored
     */
    @Override
    public void undo()
    {
        if (!performed)
        {
            // Release locks to be able to do something with it
            releaseAndThrow(new IllegalStateException("Undo before action"));
        }

        Trace.logDebug(this, "Start undo 'copy' '" + file.getPath() + "' to '" + dstFile.getPath() + "'");

        /* Delete a copy that is rolled back */
        releaseLocks();

        if (dstFile != null)
        {
            checkFileState(dstFile.getPath());
            // dstFile normally does not exist at this point, because the rename in finish has not
            // run yet.
            dstFile.delete();
            if (dstFile.exists())
            {
                Trace.logError(this, "Cannot delete backup file: " + dstFile.getPath());
                throw new ResourceException("Cannot delete backup file: " + dstFile.getPath());
            }
        }

        /* Delete backup used for roll forward action */
        if (backupFile != null)
        {
            checkFileState(backupFile.getPath());
            backupFile.delete();
            if (backupFile.exists())
            {
                Trace.logError(this, "Cannot delete backup file: " + backupFile.getPath());
                throw new ResourceException("Cannot delete backup file: " + backupFile.getPath());
            }
        }

        /* If there was a copy it has to be restored */
        if (dstFileBackup != null && !dstFileBackup.renameTo(dstFile))
        {
            throw new ResourceException("Cannot rename backup to destination file: " + dstFileBackup.getPath());
        }

        // Cleared so a second undo without a new action fails instead of deleting files again.
        performed = false;

        Trace.logDebug(this, "Finish undo 'copy' '" + file.getPath() + "' to '" + dstFile.getPath());

    }

    /**
     * Returns a string representation of this class.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "{id:" + getId() + ",action:copy,srcFile:'" + file.getPath() + "',dstFile:'" + dstFile.getPath() + "'}";
    }
}
