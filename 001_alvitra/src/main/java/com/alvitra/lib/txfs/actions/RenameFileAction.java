/*
 * Renames a file within its own folder as a transaction step. It reuses MoveFileAction's
 * construction, action() and undo(), but commits differently. The constructor adds a check that
 * source and destination share a parent folder. finish() releases both handles and renames the
 * source straight onto the destination path.
 */
package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;

import java.io.IOException;

/**
 * Rename action. Simple move and rename that are performed in the same folder. 
 */
public class RenameFileAction extends MoveFileAction implements FileAction {

    public RenameFileAction(String guid, String workDir,
                            String srcFilePath, String dstFilePath) {
        this(guid, workDir, srcFilePath, dstFilePath, true);
    }

    public RenameFileAction(String guid, String workDir,
                            String srcFilePath, String dstFilePath, boolean isOverwrite) {

        super(guid, workDir, srcFilePath, dstFilePath, isOverwrite);
        // Parent paths are compared ignoring case, so /d/a.txt and /D/b.txt pass as the same
        // folder.
        if (!file.getParent().equalsIgnoreCase(dstFile.getParent())) {
            releaseAndThrow(new ResourceException("The files are not in the same directory"));
        }

    }

    @Override
    public void finish() {
        if (!performed) {
            throw new IllegalStateException("Perform action() at first");
        }
        try {
            // Both handles are closed and released before the rename, so this transaction holds
            // neither file open while it is renamed.
            if (fileRaf != null) {
                FileAllocationMap.closeFile(guid, file.getPath(), fileRaf);
            }
            if (dstFileRaf != null) {
                FileAllocationMap.closeFile(guid, dstFile.getPath(), dstFileRaf);
            }
            if (!file.renameTo(dstFile)) {
                throw new IOException("Cannot rename file '" + file.getPath() + "' to '" + dstFile.getPath() + "'");
            }
        } catch (IOException e) {
            Trace.logError(this, "Cannot finish to rename files: "
                    + file.getPath() + " to " + dstFile.getPath() + " :\n" + e);
            releaseAndThrow(new ResourceException("Cannot finish to rename files: "
                    + file.getPath() + " to " + dstFile.getPath(), e));
        }
    }

    @Override
    public String toString() {
        return "{id:" + getId() + ",action:rename,srcFile:'" + this.file.getPath() + "',dstFile:'" + dstFile.getPath() + "'}";
    }
}
