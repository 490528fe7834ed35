package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;
import com.alvitra.lib.txfs.utils.RAFOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Defines an action that creates a file.
 * <p>
 * A temporary file is opened in the working directory when the action is
 * constructed. Data should be written to it through method
 * <code>getOutputStream()</code>.
 * </p>
 * <p>
 * When the method <code>action()</code> is called the file is created (an
 * already existent file is renamed to a backup first) and the content of the
 * temporary file is copied into it.
 * </p>
 * 
 * 
 */
public class CreateFileAction extends AbstractFileAction
{
    /** A file descriptor that is used for writing into. */
    protected File tempFile;
    /** A random access to temporary file of the created file. */
    protected RandomAccessFile tempFileRaf;
    /** A file output stream to a descriptor. */
    protected OutputStream tempFileOS;

    /** A file temporary descriptor if overwriting is performed. */
    protected File dstFileBackup;
    /** Random access for backup of destination file. */
    protected RandomAccessFile dstFileBackupRaf;
    /** A file lock of the backup of destination file. */
    protected FileLock dstFileBackupLock;

    /** A flag that defines if overwriting is allowed. */
    protected boolean overwrite;

    /**
     * Set once the target exists under this action, so a repeated action() rewrites the file
     * rather than backing it up again.
     */
    private boolean dstFileBackupCreated;

    /**
     * Creates an instance of CreateFileAction with specified parameters. By
     * default overwriting is allowed.
     * 
     * @param guid
     *            a transaction global unique id
     * @param workDirectory
     *            a directory where temp backup file lays while transaction is
     *            running
     * @param filePath
     *            a path to a file that should be changed
     */
    public CreateFileAction(String guid, String workDirectory, String filePath)
    {
        this(guid, workDirectory, filePath, true);
    }

    /**
     * Creates an instance of CreateFileAction with specified parameters.
     * 
     * @param guid
     *            a transaction global unique id
     * @param workDirectory
     *            a directory where temp backup file lays while transaction is
     *            running
     * @param filePath
     *            a path to a file that should be changed
     * @param isOverwrite
     *            defines if overwriting of destination file is allowed
     */
    public CreateFileAction(final String guid, final String workDirectory, final String filePath,
            final boolean isOverwrite)
    {
        // Calls the guid-only constructor, so the parent's check that the file exists is skipped,
        // because a created file may not exist yet.
        super(guid);

        canceled = false;

        overwrite = isOverwrite;

        if (workDirectory == null)
        {
            throw new IllegalArgumentException("Working directory is null");
        }
        if (filePath == null)
        {
            throw new IllegalArgumentException("Path to source file is null");
        }
        checkFileState(filePath);

        file = new File(filePath);
        File upWorkDir = new File(workDirectory);
        // Unlike the parent constructor, the working directory must already exist, so the mkdirs
        // call below only ever returns false.
        if (!upWorkDir.isDirectory())
        {
            throw new IllegalArgumentException("Working directory should be a directory");
        }
        workDir = workDirectory;

        logDirectory = new File(workDir);
        boolean dirsCreated = logDirectory.mkdirs();
        if (!dirsCreated && !logDirectory.isDirectory())
        {
            throw new IllegalArgumentException("Working directory should be a directory");
        }
        performed = false;
        try
        {
            // Example: report.csv with guid g1 is staged as report.csv.g1.created in the working
            // directory.
            tempFile = new File(logDirectory, file.getName() + "." + guid + ".created");
            // Set before the lock attempt, so performed is already true even if taking the temp
            // file lock fails.
            performed = true;
            tempFileRaf = FileAllocationMap.getRandomAccessFile(guid, tempFile.getPath());
        }
        catch (IOException e)
        {
            Trace.logError(this, e.getMessage());
            throw new ResourceException("Cannot create backup file");
        }

        // Called after the temp file is opened, so a refused overwrite closes that handle before
        // throwing.
        checkOverwrite();

        dstFileBackupCreated = false;
    }

    /**
     * <p>
     * This method should be invoked only before allocating resources, like
     * random access.
     * </p>
     * <p>
     * Checks if overwriting can be performed. If it cannot it will throw an
     * exception. If overwriting is set as allowed it will exit quietly.
     * </p>
     * 
     * @throws ResourceException
     *             if destination file exists and overwriting is not allowed
     */
    private void checkOverwrite()
    {
        if (!overwrite && file.exists())
        {
            // The temp handle is closed before throwing, so a refused create keeps no lock on it.
            flushTempFile();
            releaseDstFile();

            throw new ResourceException("Cannot overwrite existent file '" + file.getPath() + "' because overwrite is disabled.");
        }
    }

    /**
     * <p>
     * Creates a file. If the file already exists it is backuped and then new
     * one is created.
     * </p>
     * <p>
     * If the file can be overwritten it is saved as backup next to the
     * original file. When this action is rollbacked the original file will be
     * renamed back.
     * </p>
     * <p>
     * The content of the temporary file is copied into the created file.
     * </p>
     * 
     * @throws ResourceException
     *             if program has not allowance to write into working directory,
     *             if file is a directory, if can not backup the file
     */
    @Override
    public void action()
    {
        if (isCanceled())
        {
            Trace.logDebug(this, "Create file action has been canceled: " + toString());
            return;
        }

        Trace.logDebug(this, "Start create file: " + file.getPath());

        checkFileState(file.getPath());

        try
        {
            if (!file.exists())
            {
                // A file given as a bare name has no parent, so getParentFile() returns null here
                // and this line throws a NullPointerException.
                if (!file.getParentFile().exists())
                {
                    boolean dirsCreated = file.getParentFile().mkdirs();
                    if (!dirsCreated)
                    {
                        throw new ResourceException("Cannot create parent directory for the file");
                    }
                }

                // createNewFile returns false if the file appeared after the exists check, and
                // that is treated as failure.
                boolean isCreated = file.createNewFile();
                if (!isCreated)
                {
                    throw new ResourceException("Cannot create file: " + file.getPath());
                }
                fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
                // Set after creating a new file too, so a repeated action() writes into it without
                // backing it up.
                dstFileBackupCreated = true;
            }
            else if (!dstFileBackupCreated)
            {
                // Checked again at action time, because the file may have appeared after
                // construction.
                checkOverwrite();

                checkFileState(file.getPath());

                // Example: report.csv with guid g1 is backed up as report.csv.g1.created.backup
                // next to it.
                dstFileBackup = new File(file.getParentFile(), file.getName() + "." + guid + ".created.backup");

                /* Rename the file for future rollback */
                if (!file.renameTo(dstFileBackup))
                {
                    dstFileBackup.delete();
                    // Cleared so undo and cleanUp do not try to restore or delete a backup that
                    // does not exist.
                    dstFileBackup = null;

                    flushTempFile();

                    throw new ResourceException(
                            "Cannot delete already existent destination file before copying");
                }
                else
                {
                    dstFileBackupRaf = FileAllocationMap.getRandomAccessFile(guid, dstFileBackup.getPath());
                    // tryLock returns null if another process holds the lock, and the result is
                    // not checked.
                    dstFileBackupLock = dstFileBackupRaf.getChannel().tryLock();
                }

                fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
                dstFileBackupCreated = true;

            }

            // Handles closed by an earlier undo or cleanUp are reopened before copying.
            if (!fileRaf.getFD().valid())
            {
                fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
            }

            // Overwrites from offset zero, but the file is never truncated, so a shorter second
            // write leaves old tail bytes.
            copy(tempFile, file, tempFileRaf, fileRaf);
        }
        catch (IOException e)
        {
            Trace.logError(this, e.getLocalizedMessage());
            throw new ResourceException(e);
        }
    }

    /**
     * Always returns true because the system can receive new data that should
     * replace new file contents because it is based on shallow copy.
     * 
     * @return true - the action can be performed several times;
     */
    public boolean isRepeatable()
    {
        return true;
    }

    /**
     * Undoes the action by replacing the file with backup data.
     * 
     * @throws ResourceException
     *             if cannot delete the created file or restore the backup
     */
    public void undo()
    {
        // The temp handle is closed first, though tempFileOS from getOutputStream still wraps the
        // closed handle.
        flushTempFile();

        if (file != null && file.exists())
        {
            // Locks are released before the delete, which may fail while the file is open.
            releaseLocks();
            boolean isDeleted = file.delete();
            if (!isDeleted)
            {
                throw new ResourceException("Cannot delete file: " + file.getPath());
            }
        }

        // The backup handle is closed before the rename, which may fail while it is open.
        releaseDstFile();

        // Without a backup the created file is just removed, and the original path is left empty.
        if (dstFileBackup != null && !dstFileBackup.renameTo(file))
        {
            throw new ResourceException("Cannot rename backup to destination file: " + dstFileBackup.getPath());
        }
    }

    /**
     * Deletes temporary file and a backup.
     * 
     * @see com.alvitra.lib.txfs.actions.FileAction#cleanUp()
     */
    public void cleanUp()
    {
        // Handles are closed in this order before deleting, since open files may not be deletable.
        flushTempFile();

        releaseLocks();

        releaseDstFile();

        if (tempFile != null)
        {
            boolean isDeleted = tempFile.delete();
            if (!isDeleted)
            {
                Trace.logError(this, "Cannot delete temp file: " + tempFile.getPath());
            }
        }

        // After a commit the backup holds the replaced content, so deleting it makes the overwrite
        // final.
        if (dstFileBackup != null)
        {
            boolean isDeleted = dstFileBackup.delete();
            if (!isDeleted)
            {
                Trace.logError(this, "Cannot delete backup of destination file: " + dstFileBackup.getPath());
            }
        }
    }

    /**
     * Releases backup resource. A backup file is not removed.
     */
    private void releaseDstFile()
    {
        try
        {
            if (dstFileBackupRaf != null)
            {
                FileAllocationMap.closeFile(guid, dstFileBackup.getPath(), dstFileBackupRaf);
            }
        }
        catch (IOException e)
        {
            Trace.logError(this, e.getMessage());
            throw new ResourceException("Cannot release the backup of destination file: " + dstFileBackup.getPath());
        }
    }

    /**
     * Flushes temporary file if there is one allocated.
     */
    private void flushTempFile()
    {
        try
        {
            if (tempFileRaf != null)
            {
                FileAllocationMap.closeFile(guid, tempFile.getPath(), tempFileRaf);
            }
        }
        catch (IOException e)
        {
            Trace.logError(this, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an output stream that writes into the temporary file.
     * 
     * @return output stream of the temporary file
     * @throws IllegalAccessException
     */
    public OutputStream getOutputStream() throws IllegalAccessException
    {
        // Created once and then reused, so every caller writes through the same stream and file
        // position.
        if (tempFileOS == null)
        {
            RandomAccessFile raf = getRandomAccessFile();
            tempFileOS = new RAFOutputStream(raf);
        }

        return tempFileOS;
    }

    /**
     * Returns random access for the temporary file used to write data into.
     * 
     * @return temporary file descriptor used to copy data to it
     * @throws IllegalAccessException
     */
    public RandomAccessFile getRandomAccessFile() throws IllegalAccessException
    {
        // Becomes null once the temp file is closed by flushTempFile, and is returned as it is.
        return tempFileRaf;

    }

    /**
     * Returns a string representation of CreateFileAction.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "{id:" + getId() + ",action:create,file:'" + file.getPath() + "'}";
    }
}
