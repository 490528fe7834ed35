/*
 * Gives a transaction a private working copy of a file and writes it back over the original on
 * action(), keeping the original until commit. The constructor copies the file into
 * <name>.<guid>.opened beside it. Callers read or write that copy through getInputStream,
 * getOutputStream or getRandomAccessFile, which all share one RandomAccessFile and its file
 * position. The first action() parks the original as <name>.<guid>.opened.backup, and every
 * action() that is not canceled copies the working copy onto the original path. undo() puts the
 * parked original back and deletes the working copy, while cleanUp() deletes both the working copy
 * and the parked original.
 */
package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;
import com.alvitra.lib.txfs.utils.RAFBufferedOutputStream;
import com.alvitra.lib.txfs.utils.RAFOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * OpenFileAction is a FileAction that provides Streams or RandomAccessFile to read or update the file atomically.
 * Many actions can be performed on one file through RandomAccessFile. OpenFileAction is repeatable.
 */
public class OpenFileAction extends AbstractFileAction {

    /**
     * Cached, so repeated getOutputStream calls hand out the same stream until closeTempFile
     * closes it.
     */
    protected OutputStream backupFileOS;
    protected File dstFileBackup;
    protected RandomAccessFile dstFileBackupRaf;
    protected FileLock dstFileBackupLock;
    public OpenFileAction(final String guid, String workDir, String filePath) {
        super(guid, workDir, filePath);
        try {
            // For /d/a.txt and guid g1, the working copy is /d/a.txt.g1.opened.
            backupFile = new File(file.getParentFile(), file.getName() + "." + guid + ".opened");
            performed = true;
            backupFileRaf = FileAllocationMap.getRandomAccessFile(guid, backupFile.getPath());
            // Reopens the source through the map if its handle has already been closed.
            if (!fileRaf.getFD().valid()) {
                fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
            }
            copy(file, backupFile, fileRaf, backupFileRaf);
        } catch (IOException e) {
            Trace.logError(this, e.getMessage());
            releaseAndThrow(new ResourceException("Cannot create backup for file: " + backupFile.getPath(), e));
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public void action() {
        if (isCanceled()) {
            Trace.logDebug(this, "Create file action has been canceled: " + toString());
            return;
        }
        Trace.logDebug(this, "Start create file: " + file.getPath());
        checkFileState(file.getPath());
        try {
            // Only the first run parks the original. Later runs, allowed because the action is
            // repeatable, skip to the copy and overwrite the file created the first time.
            if (dstFileBackup == null) {
                dstFileBackup = new File(file.getParentFile(), file.getName() + "." + guid + ".opened.backup");
                // free lock at the location
                FileAllocationMap.closeFile(guid, file.getPath(), fileRaf);
                if (!file.renameTo(dstFileBackup)) {
                    dstFileBackup.delete();
                    dstFileBackup = null;
                    // On failure the working copy is closed too, so none of this action's handles
                    // stay open.
                    closeTempFile();
                    throw new ResourceException("Cannot delete already existent destination file before copying");
                }
                dstFileBackupRaf = FileAllocationMap.getRandomAccessFile(guid, dstFileBackup.getPath());
                // Also takes an operating-system lock on the parked original. tryLock returns null
                // instead of waiting when another process already holds an overlapping lock.
                dstFileBackupLock = dstFileBackupRaf.getChannel().tryLock();
                // Opening the original path in rw mode creates a new file there, which the copy
                // below fills from the working copy.
                fileRaf = FileAllocationMap.getRandomAccessFile(guid, file.getPath());
            }
            copy(backupFile, file, backupFileRaf, fileRaf);
        } catch (IOException e) {
            Trace.logError(this, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void undo() {
        // Working-copy handles are closed and all claims released before any rename or delete, so
        // nothing holds these files open.
        closeTempFile();
        releaseLocks();
        releaseDstFile();
        if (dstFileBackup != null) {
            // The rewritten file is removed so the parked original can be renamed back to its
            // path.
            file.delete();
            if (!dstFileBackup.renameTo(file)) {
                throw new ResourceException("Cannot restore the initial file");
            }
        }
        if (backupFile != null) {
            boolean isDeleted = backupFile.delete();
            if (!isDeleted) {
                Trace.logError(this, "Cannot delete temp file: " + backupFile.getPath());
                throw new ResourceException("Cannot delete temp file: " + backupFile.getPath());
            }
        }
    }

    @Override
    public void cleanUp() {
        closeTempFile();
        releaseLocks();
        releaseDstFile();
        if (backupFile != null) {
            backupFile.delete();
            if (backupFile.exists()) {
                Trace.logError(this, "Cannot delete temp file: " + backupFile.getPath());
                throw new ResourceException("Cannot delete temp file: " + backupFile.getPath());
            }
        }
        // Unlike undo, this deletes the parked original and leaves the rewritten file in place. A
        // failed delete here is only logged.
        if (dstFileBackup != null) {
            boolean isDeleted = dstFileBackup.delete();
            if (!isDeleted) {
                Trace.logError(this, "Cannot delete backup of destination file: " + dstFileBackup.getPath());
            }
        }
    }

    private void releaseDstFile() {
        try {
            if (dstFileBackupRaf != null) {
                FileAllocationMap.closeFile(guid, dstFileBackup.getPath(), dstFileBackupRaf);
            }
        } catch (IOException e) {
            Trace.logError(this, e.getMessage());
            throw new ResourceException("Cannot release the backup of destination file: " + dstFileBackup.getPath());
        }
    }

    /**
     * Rewinds the shared RandomAccessFile, so reading starts at the beginning of the working copy.
     * This also moves the position used by the other accessors.
     */
    public InputStream getInputStream() {
        try {
            backupFileRaf.seek(0);
        } catch (IOException e) {
            Trace.logError(this, e.getMessage());
            throw new RuntimeException(e);
        }
        // Each read takes one byte straight from the RandomAccessFile, and the BufferedInputStream
        // fills its buffer with those single-byte reads.
        return new BufferedInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                return backupFileRaf.read();
            }
        });
    }

    public OutputStream getOutputStream() {
        if (backupFileOS == null) {
            backupFileOS = new RAFOutputStream(backupFileRaf);
        }
        return backupFileOS;
    }

    /**
     * The stream is created only once. If getOutputStream was called before, that earlier stream
     * is returned and bufferSize has no effect.
     */
    public OutputStream getOutputStream(int bufferSize) {
        if (backupFileOS == null) {
            backupFileOS = new RAFBufferedOutputStream(backupFileRaf, bufferSize);
        }
        return backupFileOS;
    }

    public RandomAccessFile getRandomAccessFile() {
        return backupFileRaf;
    }

    /**
     * The output stream is closed before the RandomAccessFile it writes to is released through the
     * map.
     */
    private void closeTempFile() {
        try {
            if (backupFileOS != null) {
                backupFileOS.close();
            }
            if (backupFileRaf != null) {
                FileAllocationMap.closeFile(guid, backupFile.getPath(), backupFileRaf);
            }
        } catch (IOException e) {
            Trace.logError(this, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "{id:" + getId() + ",action:open,srcFile:'" + this.file.getPath() + "'}";
    }
}
