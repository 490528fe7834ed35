package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Provides common functionality for transactions actions.
 * 
 * 
 */
public abstract class AbstractFileAction implements FileAction
{
    /** An id of this action used by transaction to find the action in list. */
    protected int id;
    /** A guid of transaction. */
    protected String guid;
    /** A target file for this action. */
    protected File file;
    /** A target file random access. */
    protected RandomAccessFile fileRaf;

    /** A backup file to be able rollback the action. */
    protected File backupFile;
    /** A random access to the backup file. */
    protected RandomAccessFile backupFileRaf;
    /** A work directory of the parent transaction. */
    protected String workDir;

    /** A directory where backup files are stored. */
    protected File logDirectory;
    /** Flag that defines if action has been performed. */
    protected boolean performed;

    /** Flag that defines is action has been canceled. */
    protected boolean canceled = false;

    /**
     * Creates an instance of AbstractFileAction for specific guid and file
     * description.
     * 
     * @param guid
     *            a global transaction unique id
     * @param workDir
     *            a directory to store backup files
     * @param filePath
     *            a target file full path
     * @throws IllegalArgumentException
     *             if location to work directory or file path is null; if work
     *             directory already exists but is not a directory; if file does
     *             not exist
     * @throws ResourceException
     *             if a target file is locked
     */
    public AbstractFileAction(final String guid, String workDir, String filePath)
    {
        // The guid check runs first, so a null guid fails before any directory or file is touched.
        this(guid);

        if (workDir == null)
        {
            throw new IllegalArgumentException("Working directory is null");
        }
        if (filePath == null)
        {
            throw new IllegalArgumentException("Path to source file is null");
        }

        // Runs before any lock is taken, so a subclass check that throws leaves nothing to
        // release.
        checkFileState(filePath);

        this.workDir = workDir;
        logDirectory = new File(this.workDir);
        // mkdirs returns false when the directory already exists, so only the isDirectory check
        // tells a real failure apart.
        boolean dirsCreated = logDirectory.mkdirs();
        if (!dirsCreated && !logDirectory.isDirectory())
        {
            throw new IllegalArgumentException("Working directory should be a directory");
        }

        file = new File(filePath);
        if (!file.exists())
        {
            throw new IllegalArgumentException("File '" + file + "' doesn't exist");
        }
        try
        {
            // The file stays locked under this guid from construction until releaseLocks, cancel
            // or cleanUp closes it.
            fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
        }
        catch (IOException e)
        {
            Trace.logError(this, e.getMessage());
            // Frees whatever was already registered so a failed construction leaves no lock
            // behind.
            releaseLocks();
            throw new ResourceException("Cannot lock file: " + file.getPath());
        }
        performed = false;
    }

    /**
     * Creates instance that defines a guid.
     * 
     * @param guid
     *            current transaction guid
     */
    protected AbstractFileAction(final String guid)
    {
        if (guid == null)
        {
            throw new IllegalArgumentException("GUID cannot be null");
        }
        this.guid = guid;
    }

    /**
     * Returns information if this action can be carried several times.
     * 
     * @return false
     */
    @Override
    public boolean isRepeatable()
    {
        return false;
    }

    /**
     * Deletes backup.
     * 
     * @see com.alvitra.lib.txfs.actions.FileAction#cleanUp()
     */
    @Override
    public void cleanUp()
    {
        // Locks are released before deleting, since an open backup handle can make the delete fail
        // on some platforms.
        releaseLocks();
        if (backupFile != null && backupFile.exists())
        {
            backupFile.delete();
            // File.delete only reports failure through its return value, so existence is rechecked
            // and the failure is logged, not thrown.
            if (backupFile.exists())
            {
                Trace.logError(this, "Cannot delete backup file: " + backupFile.getPath());
            }
        }
    }

    /**
     * Returns a state of action's performance.
     * 
     * @return true if action has been performed; otherwise - false
     */
    public boolean isPerformed()
    {
        return performed;
    }

    /**
     * Copies content of the source file to the destination file.
     * 
     * @throws IOException
     *             if error caused
     */
    protected void copy(File file, File dstFile, RandomAccessFile sourceFile, RandomAccessFile destinationFile)
            throws IOException
    {
        Trace.logDebug(this, "Start copying '" + file.getPath() + "' to '" + dstFile.getPath() + "'");

        // Closed descriptors are refused up front, because reading or writing them would fail
        // midway and leave a partial copy.
        if (!sourceFile.getFD().valid())
        {
            throw new ResourceException("Source file is closed or invalid: " + sourceFile);
        }
        if (!destinationFile.getFD().valid())
        {
            throw new ResourceException("Destination file is closed or invalid: " + destinationFile);
        }

        byte[] buffer = new byte[8096];

        // Both files are rewound so a repeated copy always starts at offset zero and rewrites the
        // destination from the beginning.
        sourceFile.seek(0);
        destinationFile.seek(0);

        // Copy is possible to be canceled in the middle
        while (!Thread.currentThread().isInterrupted())
        {
            int data = sourceFile.read(buffer);
            if (data == -1)
            {
                break;
            }
            // Only the bytes actually read are written, so a short final read of, say, 100 of 8096
            // bytes copies just those 100.
            destinationFile.write(buffer, 0, data);
        }

        Trace.logDebug(this, "Finish copying '" + sourceFile + "' to '" + destinationFile + "'");
    }

    /**
     * This method MUST be overridden to do additional check of file state
     * before continuing copy, delete and create or if there is nothing to do.
     * 
     * @param filepath
     *            a path to file which state should be checked
     */
    protected void checkFileState(String filepath)
    {

    }

    /**
     * Returns an id of this action.
     * 
     * @return id of this action
     */
    public int getId()
    {
        return id;
    }

    /**
     * Sets a unique id for this action inside one transaction.
     * 
     * @param id an id of this action
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Shuts this action down to avoid further running.
     */
    public void cancel()
    {
        Trace.logDebug(this, "Cancel action: " + getId());
        this.canceled = true;
        releaseLocks();
    }

    /**
     * Returns information whether this action is canceled.
     * 
     * @return true if it is canceled; otherwise - false
     */
    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Releases locks for file and backup file.
     */
    protected void releaseLocks()
    {
        try
        {
            if (fileRaf != null)
            {
                // Closing goes through FileAllocationMap with the guid, so only handles registered
                // by this transaction are released.
                FileAllocationMap.closeFile(guid, file.getPath(), fileRaf);
            }
            if (backupFileRaf != null)
            {
                FileAllocationMap.closeFile(guid, backupFile.getPath(), backupFileRaf);
            }
        }
        catch (IOException e)
        {
            Trace.logError(this, e.getMessage());
            // The IOException is wrapped without its cause, so only the logged message keeps the
            // original reason.
            throw new ResourceException("Cannot release locks for the file");
        }
    }

    /**
     * Releases locks and throws a specified runtime exception.
     * 
     * @param exc a runtime exception
     */
    protected void releaseAndThrow(RuntimeException exc)
    {
        releaseLocks();
        throw exc;
    }

    /**
     * Finishes any changes of this action. If some changes has not been applied
     * before commit here they have to be applied, e.g. some move/rename.
     */
    @Override
    public void finish()
    {
    }
}
