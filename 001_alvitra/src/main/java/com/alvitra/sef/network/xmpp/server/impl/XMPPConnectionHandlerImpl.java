/*
 * Serves one accepted client socket for its whole life. It takes a new client session from the
 * server's session manager and opens it over an XMPPConnectionImpl that wraps the socket. It then
 * sends an XML declaration in the session's encoding and runs XMPPDefaultSessionProcessorImpl over
 * the incoming stream until it ends. Whatever happens, the session is handed back to the manager
 * and the socket is closed.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.Trace;
import com.alvitra.sef.network.xmpp.server.XMPPConnectionHandler;
import com.alvitra.sef.network.xmpp.server.XMPPServer;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.XMPPSessionProcessor;

import java.io.EOFException;
import java.net.Socket;

import org.xmlpull.v1.XmlPullParser;

public class XMPPConnectionHandlerImpl implements XMPPConnectionHandler {

    @Override
    public void handleConnection(final XMPPServer server, final Socket socket) {
        Trace.logDebug(this, "Handling new XMPP connection from " + socket.getRemoteSocketAddress() + "...");
        XMPPSession session = null;

        try {

            session = server.getSessionManager().createClientSession();

            session
                    .open(server, new XMPPConnectionImpl(socket));

            XmlPullParser xpp = session.getInput();
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.START_DOCUMENT; eventType = xpp.getEventType()) {
            }

            String header = "<?xml version='1.0' encoding='" + session.getEncoding() + "' ?>";
            session.writeOutput(header);

            XMPPSessionProcessor processor = new XMPPDefaultSessionProcessorImpl();
            // A null context is passed at the top level, so the processor never treats the
            // incoming element as an error stanza here.
            processor.process(session, null);
        }
        catch (EOFException exception) {
            session.logInfo("Client disconnected.");
        }
        catch (Exception exception) {
            // Failures are reported only while the server runs and the session is open, so errors
            // that follow a shutdown or an earlier session close are not logged.
            if (server.isStarted() && session.isOpened()) {
                Trace.logError(this, "Socket " + socket.getRemoteSocketAddress() + " " + exception);
            }
        }
        finally {
            try {

                if (session != null) {
                    server.getSessionManager().release(session);
                }

                if (!socket.isClosed()) {
                    socket.close();
                }
            }
            catch (Exception exception) {
                Trace.logException(this, exception, true);
            }
        }
    }

}
