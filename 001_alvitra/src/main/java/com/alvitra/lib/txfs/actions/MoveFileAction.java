/*
 * Moves a file within a transaction in two phases, so the move can be rolled back until it is
 * committed. The constructor claims any existing destination in FileAllocationMap. action() parks
 * an existing destination as a backup and copies the source into a temporary file beside the
 * destination. finish() renames that temporary file onto the destination and deletes the source,
 * while undo() renames the files back. action() must run first, since finish() and undo() check
 * the performed flag, and most failures go through releaseAndThrow so this transaction's handles
 * are released before the exception leaves.
 */
package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;

import java.io.File;
import java.io.IOException;

/**
 * Move action. Moves file from one path to another. Also it rename file whether new name differs
 * from the previous.
 */
public class MoveFileAction extends TwoFilesAction implements FileAction {

    public MoveFileAction(String guid, String workDir, String srcFilePath, String dstFilePath) {
        // Overwrite defaults to allowed, so an existing destination gets replaced.
        this(guid, workDir, srcFilePath, dstFilePath, true);
    }

    public MoveFileAction(String guid, String workDir, String srcFilePath, String dstFilePath, boolean isOverwrite) {
        super(guid, workDir, srcFilePath);
        // This is set before checkOverwrite below, which reads it. With overwrite off, an existing
        // destination fails here, before any file is touched.
        overwrite = isOverwrite;
        if (dstFilePath == null) {
            releaseAndThrow(new IllegalArgumentException("Destination file path cannot be null"));
        }
        dstFile = new File(dstFilePath);
        if (dstFile.exists() && dstFile.isDirectory()) {
            releaseAndThrow(new ResourceException("Destination file is a directory: " + dstFile.getPath()));
        }
        checkOverwrite();
        if (dstFile.exists()) {
            try {
                // Claims the existing destination for this transaction, so another transaction
                // asking FileAllocationMap for the same path gets a ResourceException.
                dstFileRaf = FileAllocationMap.getRandomAccessFile(guid, dstFile.getPath());
            } catch (IOException e) {
                Trace.logError(this, e.getMessage());
                releaseAndThrow(new ResourceException("Cannot get lock for destination file:" + dstFile.getPath()));
            }
        }
    }

    @Override
    public void action() {
        if (isCanceled()) {
            releaseLocks();
            Trace.logDebug(this, "Delete action has been canceled: " + toString());
            return;
        }
        Trace.logDebug(this, "Start rename '" + file.getPath() + "' to '" + dstFile.getPath() + "'");
        try {
            checkFileState(file.getPath());
            // Checked again because the destination may have appeared since construction.
            checkOverwrite();
            if (dstFile.exists()) {  // break locks
                checkFileState(dstFile.getPath());
                // For destination /d/a.txt and guid g1 this is /d/a.txt.g1.moved.backup. A
                // leftover file with that name is deleted first, so the rename below has a free
                // target.
                dstFileBackup = new File(dstFile.getParentFile(), dstFile.getName() + "." + guid + ".moved.backup");
                dstFileBackup.delete();
                if (dstFileRaf != null) {
                    // The destination's handle is closed and its claim dropped before the rename,
                    // so this transaction holds no open handle on the file being renamed.
                    FileAllocationMap.closeFile(guid, dstFile.getPath(), dstFileRaf);
                }
                if (!dstFile.renameTo(dstFileBackup)) {
                    dstFileBackup.delete();
                    dstFileBackup = null;
                    releaseAndThrow(new ResourceException("Cannot delete destination file before copying"));
                } else {
                    // The parked original is claimed under its new name, so it stays held by this
                    // transaction until finish, undo or cleanUp.
                    dstFileBackupRaf = FileAllocationMap.getRandomAccessFile(guid, dstFileBackup.getPath());
                }
                performed = true;
            } else if (dstFile.getParentFile() != null && !dstFile.getParentFile().exists()) {
                // create all non existent folders
                boolean isDirectoryCreated = dstFile.getParentFile().mkdirs();
                if (!isDirectoryCreated) {
                    throw new IOException("Cannot create the destination folder: " + dstFile.getParent());
                }
                performed = true;
            }
            performed = true;
            if (backupFile != null && backupFile.exists()) {
                cleanUp();
            }
            // The temporary copy sits next to the destination, as /d/a.txt.g1.moved in the example
            // above, so finish() can put it in place with a rename.
            backupFile = new File(dstFile.getParentFile(), dstFile.getName() + "." + guid + ".moved");
            backupFileRaf = FileAllocationMap.getRandomAccessFile(guid, backupFile.getPath());
            // If the source handle has already been closed, for example by an earlier closeFile,
            // it is reopened through the map before copying.
            if (!fileRaf.getFD().valid()) {
                fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
            }
            copy(file, backupFile, fileRaf, backupFileRaf);
        } catch (IOException e) {
            Trace.logError(this, "Cannot move files: " + file.getPath() + " to " + dstFile.getPath() + " :\n" + e);
            releaseAndThrow(new ResourceException("Cannot move files: " + file.getPath()
                    + " to " + dstFile.getPath(), e));
        }
        Trace.logDebug(this, "Finish action 'move' '" + file.getPath() + "' to '" + dstFile.getPath());
    }

    @Override
    public void finish() {
        if (!performed) {
            throw new IllegalStateException("Perform action() at first");
        }
        try {
            // The temporary file's handle is closed and released first, so the file can be renamed
            // onto the destination.
            FileAllocationMap.closeFile(guid, backupFile.getPath(), backupFileRaf);
            if (!backupFile.renameTo(dstFile)) {
                throw new IOException("Cannot rename file '" + backupFile + "' to '" + dstFile + "'");
            }
            backupFileRaf = null;
            // Once the destination holds the moved content, it is claimed again under this
            // transaction.
            dstFileRaf = FileAllocationMap.getRandomAccessFile(guid, dstFile.getPath());
            // The source is closed and released before deletion. If the delete fails, the moved
            // copy is already in place at the destination.
            FileAllocationMap.closeFile(guid, file.getPath(), fileRaf);
            if (!file.delete()) {
                throw new ResourceException("Cannot delete file: " + file.getPath());
            }
        } catch (IOException e) {
            Trace.logError(this, "Cannot finish file move, source: '" + file.getPath() +
                    "', target: '" + dstFile.getPath() + "' :\n" + e);
            releaseAndThrow(new ResourceException("Cannot finish file move, source: '" + file.getPath() +
                    "', target: '" + dstFile.getPath() + "'", e));
        }
    }

    @Override
    public void undo() {
        if (!performed) {
            releaseLocks();
            throw new IllegalStateException("Undo before action");
        }
        Trace.logDebug(this, "Start undo 'rename' '" + file.getPath() + "' to '" + dstFile.getPath() + "'");
        // Handles are released before any rename, so the files are not held open while they move
        // back.
        releaseLocks();
        // A missing source means finish() already deleted it. In that case the destination, which
        // holds the moved content, is renamed back to the source path.
        if (dstFile != null && !file.exists() && !dstFile.renameTo(file)) {
            throw new ResourceException("Cannot rename destination file to source file: " + dstFile.getPath());
        }
        // Restores the destination that action() parked as a backup.
        if (dstFileBackup != null && !dstFileBackup.renameTo(dstFile)) {
            throw new ResourceException("Cannot rename backup to destination file: " + dstFileBackup.getPath());
        }
        // finish() nulls backupFileRaf once the temporary file has become the destination, so this
        // deletes only a copy that was never committed.
        if (backupFile != null && backupFileRaf != null && backupFile.exists()) {
            backupFile.delete();
            if (backupFile.exists()) {
                Trace.logError(this, "Cannot delete backup file: " + backupFile.getPath());
                throw new ResourceException("Cannot delete backup file: " + backupFile.getPath());
            }
        }
        performed = false;
        Trace.logDebug(this, "Finish undo 'rename' '" + file.getPath() + "' to '" + dstFile.getPath());
    }

    @Override
    public String toString() {
        return "{id:" + getId() + ",action:move,srcFile:'" + this.file.getPath() + "',dstFile:'" + dstFile.getPath() + "'}";
    }
}
