package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * TwoFilesAction is a FileAction that operates on two files: source and destination files.
 * The class contains methods that specifies rules (protocols) of the actions. In the first place it
 * defines the rules for overwriting files. Files can be overwritten if it's allowed in TwoFilesAction
 * settings. In addition, it adds functionality to delete backup file of the destination file.
 * <p/>
 * Classes inherited from this one should implement: the way of transferring content of one file to  another,
 * realization of undo logic, and code that links the files (move / rename value) as a result.
 */
public abstract class TwoFilesAction extends AbstractFileAction implements FileAction {
    protected File dstFile; //file after all actions on it will be performed
    protected RandomAccessFile dstFileRaf;

    protected File dstFileBackup; //backup for the file than is overwritten
    protected RandomAccessFile dstFileBackupRaf;

    protected boolean overwrite; //whether file can be overwritten

    public TwoFilesAction(final String guid, String workDir, String filePath) {
        super(guid, workDir, filePath);
    }

    protected TwoFilesAction(final String guid) {
        super(guid);
    }

    /**
     * With overwrite off, an existing destination fails the action. The locks are released first
     * so the failure does not leave files claimed.
     */
    protected void checkOverwrite() {
        if (!overwrite && dstFile.exists()) {
            releaseLocks();
            throw new ResourceException("Cannot overwrite existent file '"
                    + dstFile.getPath() + "' because overwrite is disabled.");
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        releaseLocks();
        if (dstFileBackup != null) {
            boolean isDeleted = dstFileBackup.delete();
            if (!isDeleted) {
                Trace.logError(this, "Cannot delete backup of destination file: " + dstFileBackup.getPath());
            }
        }
    }

    /**
     * Releases the source locks in the superclass and then both destination locks. Paths that were
     * never opened are skipped because their streams are null.
     */
    @Override
    protected void releaseLocks() {
        super.releaseLocks();
        try {
            if (dstFileRaf != null) {
                FileAllocationMap.closeFile(guid, dstFile.getPath(), dstFileRaf);
            }
            if (dstFileBackupRaf != null) {
                FileAllocationMap.closeFile(guid, dstFileBackup.getPath(), dstFileBackupRaf);
            }
        } catch (IOException e) {
            Trace.logError(this, e.getMessage());
            throw new ResourceException("Cannot release locks for the file");
        }
    }

    /**
     * Every failure in a constructor or step goes through here, so no file stays claimed in
     * FileAllocationMap after an exception.
     */
    @Override
    protected void releaseAndThrow(RuntimeException exc) {
        releaseLocks();
        throw exc;
    }

}
