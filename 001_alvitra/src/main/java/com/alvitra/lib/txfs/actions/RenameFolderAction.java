/*
 * Renames a folder in place as a transaction step, without the backup files or FileAllocationMap
 * claims the file actions use. action() renames the folder and undo() renames it back. finish()
 * and cleanUp() have nothing to do.
 */
package com.alvitra.lib.txfs.actions;

import com.alvitra.Trace;
import com.alvitra.lib.txfs.exceptions.ResourceException;

import java.io.File;

/**
 * Rename folder action. Renames a folder within its parent folder.
 */
public class RenameFolderAction implements FileAction {
    protected File srcFolder;
    protected File dstFolder;
    protected String guid;
    /**
     * Stays 0 until setId assigns a value.
     */
    protected int id;
    protected boolean canceled;

    /**
     * Fails at once unless folderPath names an existing directory. newName is resolved against its
     * parent, so /data/old with new becomes /data/new.
     */
    public RenameFolderAction(final String guid, final String folderPath, String newName) {
        this.srcFolder = new File(folderPath);
        if (!srcFolder.isDirectory()) {
            throw new ResourceException(srcFolder + " is not a folder");
        }
        this.dstFolder = new File(this.srcFolder.getParentFile(), newName);
        this.guid = guid;
    }

    @Override
    public void action() {
        if (!srcFolder.renameTo(dstFolder)) {
            throw new ResourceException("Folder " + srcFolder + " wasn't renamed.");
        }
    }

    @Override
    public void undo() {
        dstFolder.renameTo(srcFolder);
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void finish() {
    }

    @Override
    public boolean isPerformed() {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void cancel() {
        Trace.logDebug(this, "Cancel action: " + getId());
        // The flag is read back through isCanceled; action() itself does not consult it.
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "{id:" + getId() + ",action:rename,srcFolder:'" + srcFolder.getPath() + "'}";
    }

}
