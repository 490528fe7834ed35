/*
 * Wraps one client socket as an XMPP connection. Incoming bytes are decoded as UTF-8 and fed to a
 * namespace-aware XML pull parser, and outgoing text goes through a UTF-8 writer on the socket's
 * output stream. Every chunk the parser pulls passes through an inner reader that logs it at debug
 * level with the peer's address and port. Writes are synchronized and flushed one call at a time,
 * so text from concurrent senders is not interleaved.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.Trace;
import com.alvitra.sef.network.xmpp.server.XMPPConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class XMPPConnectionImpl implements XMPPConnection {

    private static final String ENCODING = "UTF-8";

    private Socket socket;

    private XmlPullParser xpp;

    private OutputStreamWriter outputStreamWriter;

    XMPPConnectionImpl(final Socket socket)
            throws Exception {

        this.socket = socket;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        xpp = factory.newPullParser();
        // The parser pulls characters through this reader on demand, so each parse step that needs
        // more input blocks on a socket read.
        xpp.setInput(new DebuggableInputStreamReader(new DataInputStream(socket.getInputStream()), ENCODING));

        outputStreamWriter = new OutputStreamWriter(new DataOutputStream(socket.getOutputStream()), ENCODING);

        Trace.logDebug(this, "Connection created.");
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public void close() {
        try {
            socket.close();
            outputStreamWriter.close();
        }
        catch (Throwable exception) {
            // Failures are only logged, so close() never throws to its caller.
            Trace.logException(this, exception, true);
        }
    }

    @Override
    public InetAddress getAddress() {
        return socket.getInetAddress();
    }

    @Override
    public XmlPullParser getInput() {
        return xpp;
    }

    @Override
    public synchronized void writeOutput(final String text) {

        // Null text is ignored, and an IOException is logged instead of rethrown, so the caller
        // cannot tell that a send failed.
        if (text != null) {
            try {
                outputStreamWriter.write(text);
                outputStreamWriter.flush();
            }
            catch (IOException exception) {
                Trace.logError(this, "Sending of output data failed. " + exception);
            }
        }
    }

    private class DebuggableInputStreamReader extends InputStreamReader {

        public DebuggableInputStreamReader(final InputStream in) {
            super(in);
        }

        public DebuggableInputStreamReader(final InputStream in, String charsetName)
                throws UnsupportedEncodingException {
            super(in, charsetName);
        }

        @Override
        public int read(char[] cbuf, int offset, int length)
                throws IOException {

            String messageInfo = "XMPP message received from "
                    + socket.getInetAddress() + ":" + socket.getPort();

            // On -1 (end of stream) nothing was filled; otherwise exactly n characters starting at
            // offset are new, and only that range is logged.
            int n = super.read(cbuf, offset, length);
            if (n != -1) {
                String text = new String(cbuf, offset, n);
                // Whitespace-only chunks, such as a lone newline between stanzas, are logged as
                // empty instead of printing the blank text.
                if (text.matches("^\\s*$")) {
                    Trace.logDebug(XMPPConnectionImpl.this, "Empty " + messageInfo);
                }
                else {
                    Trace.logDebug(XMPPConnectionImpl.this, messageInfo + ": " + text);
                }
            }
            else {
                Trace.logDebug(XMPPConnectionImpl.this, "EOF " + messageInfo);
            }

            return n;
        }
    }
}
