/*
 * Connection that attaches a new LocalFileSystem at construction and otherwise only tracks
 * connection state.
 */
package com.alvitra.lib.fs.client.local;

import com.alvitra.lib.fs.client.AbstractFileSystemClientConnection;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.ClientFactory;

public class LocalFileSystemClientConnection extends AbstractFileSystemClientConnection {

    public LocalFileSystemClientConnection() {
        super(new LocalFileSystem());
    }

    @Override
    public void init(ClientFactory factory) throws com.alvitra.sdo.excp.ClientException {
        this.factory = factory;
    }

    @Override
    public int ping() throws ClientException {
        return 0;
    }

    @Override
    public void connect() throws com.alvitra.sdo.excp.ClientException {

        // An open connection is left as is; otherwise state steps through OPENING to OPEN, with no
        // work in between that could fail.
        if (getState() == com.alvitra.sdo.enums.ConnectionState.OPEN)
            return;
        setState(com.alvitra.sdo.enums.ConnectionState.OPENING);
        setState(com.alvitra.sdo.enums.ConnectionState.OPEN);
    }

    @Override
    public void disconnect() throws com.alvitra.sdo.excp.ClientException {
        // Runs from any state and ends in CLOSED.
        setState(com.alvitra.sdo.enums.ConnectionState.CLOSING);
        setState(com.alvitra.sdo.enums.ConnectionState.CLOSED);
    }

    @Override
    protected String getUrl() {
        return "file://";
    }
}
