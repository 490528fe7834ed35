/*
 * Adds a replaceable FileSystem to the client connection base class and reports failures to the
 * connection's exception event listener.
 */
package com.alvitra.lib.fs.client;

import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.AbstractClientConnection;

public abstract class AbstractFileSystemClientConnection extends AbstractClientConnection implements FileSystemClientConnection {
    private FileSystem fileSystem;

    protected AbstractFileSystemClientConnection(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    protected void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public void raiseException(Exception ex) {
        // With no listener the exception is dropped. Otherwise it is wrapped in a ClientException
        // that carries this connection's name before it is dispatched.
        if (getExceptionEventListener() != null) {
            ClientException be = new ClientException(1027, ex);
            be.setConnectionName(getName());
            getExceptionEventListener().onEvent(be);
        }
    }
}
