/*
 * Connection for the dropbox file system client that starts with no file system attached and only
 * tracks connection state; it makes no remote calls.
 */
package com.alvitra.lib.fs.client.dropbox;

import com.alvitra.lib.fs.client.AbstractFileSystemClientConnection;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.ClientFactory;

public class DropBoxFileSystemClientConnection extends AbstractFileSystemClientConnection {
    public DropBoxFileSystemClientConnection() {
        // Passes null, so no file system is attached until setFileSystem is called.
        super(null);
    }

    @Override
    public void init(ClientFactory factory) throws com.alvitra.sdo.excp.ClientException {
        this.factory = factory;
    }

    @Override
    public int ping() throws ClientException {
        // Always reports 0 and checks nothing.
        return 0;
    }

    @Override
    public void connect() throws com.alvitra.sdo.excp.ClientException {

        // A connection that is already open is left alone; otherwise state steps through OPENING
        // to OPEN at once.
        if (getState() == com.alvitra.sdo.enums.ConnectionState.OPEN)
            return;
        setState(com.alvitra.sdo.enums.ConnectionState.OPENING);
        setState(com.alvitra.sdo.enums.ConnectionState.OPEN);
    }

    @Override
    public void disconnect() throws com.alvitra.sdo.excp.ClientException {
        // Runs from any state and always ends in CLOSED.
        setState(com.alvitra.sdo.enums.ConnectionState.CLOSING);
        setState(com.alvitra.sdo.enums.ConnectionState.CLOSED);
    }

    @Override
    protected String getUrl() {
        return "file://";
    }

    @Override
    public void setFileSystem(FileSystem fileSystem) {
        super.setFileSystem(fileSystem);
    }
}
