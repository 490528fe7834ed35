package com.alvitra.ds.types;

import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.session.Session;

/**
 * The value of a SERVER variable: a reference to a server object of a dataspace, used in the
 * session it was taken in.
 */
public class ServerTypeWrapper implements CloseableWrapper {

    private ServerObject serverObject;
    private Session      session;

    public ServerTypeWrapper(ServerObject serverObject, Session session) {
        this.serverObject = serverObject;
        this.session      = session;
    }

    public void start() {
        serverObject.startServer(session);
    }

    public void stop() {
        serverObject.stopServer(session);
    }

    public boolean isRunning() {
        return serverObject.isRunning();
    }

    public String getLastError() {
        return serverObject.getLastError();
    }

    /**
     * The server belongs to its dataspace and stays as it is; only the reference is dropped.
     */
    @Override
    public void close() {
        serverObject = null;
        session      = null;
    }
}
