/*
 * Chooses a FileSystem implementation from a session and a root folder. No session gives a
 * LocalFileSystem. A root folder accepted by DropBoxUtils.isDropBoxURL goes to DropBoxUtils with
 * the session's user name. Anything else goes to SLFileSystemFactory. The two overloads differ
 * only in session type and name accessor.
 */
package com.alvitra.lib.fs.client;

import com.alvitra.ds.session.Session;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileSystemFactory;

public class FileSystemProvider {
    private RuntimeContext context;

    public FileSystemProvider(RuntimeContext context) {
        this.context = context;
    }

    public FileSystem createFileSystem(MFSession session, String rootFolder) {
        if (session == null) {
            // The root folder is ignored in this case.
            return new LocalFileSystem();
        }

        // Special case for dbx.
        if (DropBoxUtils.isDropBoxURL(rootFolder)) {
            return DropBoxUtils.createFileSystem(context, session.getOwnerName(), rootFolder);
        }
        // The factory result is cast, so a result that is not a FileSystem throws
        // ClassCastException here.
        return (FileSystem) new SLFileSystemFactory().create(session, rootFolder);
    }

    public FileSystem createFileSystem(Session session, String rootFolder) {
        if (session == null) {
            return new LocalFileSystem();
        }

        // Special case for dbx.
        if (DropBoxUtils.isDropBoxURL(rootFolder)) {
            return DropBoxUtils.createFileSystem(context, session.getUsername(), rootFolder);
        }
        return (FileSystem) new SLFileSystemFactory().create(session, rootFolder);
    }
}
