/*
 * Runs the XMPP listener for one acceptor. start() binds a server socket and starts a manager
 * thread, which accepts sockets while the started flag is set and queues each one on a thread pool
 * where the shared XMPPConnectionHandlerImpl serves it. stop() clears that flag, closes the server
 * socket, releases all sessions and closes the entity store. Each of these steps logs its own
 * failure, so later steps still run.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.FabricThreadPool;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptor;
import com.alvitra.sef.network.xmpp.server.XMPPConnectionHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

public class XMPPServerImpl extends XMPPAbstractServerImpl {

    private XMPPAcceptor acceptor;

    private ServerSocket clientServerSocket;

    private XMPPConnectionHandler connectionHandler = new XMPPConnectionHandlerImpl();

    private boolean isStarted = false;

    public XMPPServerImpl(final RuntimeContext runtimeContext, XMPPAcceptor acceptor) {
        this.acceptor = acceptor;

        // The connection factory is a static field shared by all servers, built only by the first
        // constructor that finds it null; if its constructor throws, the field stays null and a
        // later server construction tries again.
        if (XMPPClientSessionImpl.FABRIC_CONNECTION_FACTORY == null) {
            try {
                XMPPClientSessionImpl.FABRIC_CONNECTION_FACTORY = new XMPPFabricConnectionFactory();
                XMPPClientSessionImpl.FABRIC_CONNECTION_FACTORY.setDescription("XMPP Connection");
            }
            catch (FabricConnectionFactoryException ignore) {
            }
        }
    }

    @Override
    public String getName() {
        return acceptor.getName();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void start()
            throws Exception {
        try {
            Trace.logDebug(this, "Starting XMPP server...");

            // Binds to the port and host address of the acceptor's configured address, with the
            // configured backlog as the limit for pending connections.
            clientServerSocket = ServerSocketFactory.getDefault()
                    .createServerSocket(acceptor.getAddress().getAddress().getPort(), getConfiguration().getBacklogSize(),
                            acceptor.getAddress().getAddress().getAddress());

            FabricThreadManager.getInstance()
                    .createThread("XMPP:ConnectionManager", "Manages XMPP connections.",
                            new ConnectionManager(clientServerSocket, getConfiguration().getMaxThreadsInPool())).start();

            isStarted = true;
            Trace.logInfo(this, "XMPP server '" + acceptor.getAddress().getAddress() + "' started.");
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);
            throw exception;
        }
    }

    @Override
    public void stop() {
        Trace.logDebug(this, "Stopping XMPP server...");

        // Cleared first, so the accept loop ends and the IOException its blocked accept gets when
        // the socket is closed below is not logged.
        isStarted = false;

        // client server socket
        try {
            if (!clientServerSocket.isClosed()) {
                clientServerSocket.close();
            }
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);
            Trace.logError(this, "Unable to close XMPP server socket.");
        }

        // client sessions
        try {
            getSessionManager().releaseSessions();
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);
            Trace.logError(this, "Unable to release XMPP sessions.");
        }

        try {
            getEntityStore().close();
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);
            Trace.logError(this, "Unable to release XMPP entity store.");
        }

        Trace.logDebug(this, "XMPP server stopped.");
    }

    public class ConnectionManager implements Runnable {

        private ServerSocket serverSocket;
        private int poolSize;

        public ConnectionManager(final ServerSocket serverSocket, final int poolSize) {
            this.serverSocket = serverSocket;
            this.poolSize = poolSize;
        }

        @Override
        public void run() {

            // The pool is created on the manager thread with the configured maximum thread count
            // and is used only by this loop.
            FabricThreadPool pool = FabricThreadManager.getInstance()
                    .createThreadPool(ThreadPoolType.DYNAMIC, "XMPP:ConnectionHandler", "Handles XMPP connection.", poolSize);

            while (isStarted) {
                try {
                    // accept blocks until a client connects, and each accepted socket is handed to
                    // the pool as a separate task.
                    pool.addTask(new ConnectionHandler(serverSocket.accept()));
                }
                catch (IOException exception) {
                    if (isStarted) {
                        Trace.logException(this, exception, true);
                        Trace.logError(this, "Unable to run XMPP socket listening.");
                    }
                }
            }
        }
    }

    /**
     * Non-static, so run() can pass the enclosing server to the handler.
     */
    class ConnectionHandler implements Runnable {

        private final Socket socket;

        public ConnectionHandler(final Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            connectionHandler.handleConnection(XMPPServerImpl.this, socket);
        }
    }
}
