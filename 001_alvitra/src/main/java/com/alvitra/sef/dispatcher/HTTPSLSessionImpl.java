package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.factory.connection.AbstractSetFetchSizeOperation;
import com.alvitra.sef.network.http.server.fabric.HTTPEventTransmitter;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnectionImpl;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.slex.slang.SLMessageListener;
import com.alvitra.slex.slang.SLSessionException;

/**
 * SLANG session of an HTTP client, opened on the client's server-side connection. The client
 * calls its methods by name; the SL messages of the session go back to the client over the
 * connection's reverse channel.
 */
public class HTTPSLSessionImpl extends SLSessionImpl {

    private transient HTTPServerFabricConnectionImpl connection;

    public HTTPSLSessionImpl(HTTPServerFabricConnectionImpl connection, String nodeName) throws SLSessionException {
        super(connection, nodeName, null, false);
        this.connection = connection;
    }

    /**
     * The HTTP client passes no listener; the messages are then sent to it.
     */
    @Override
    public void setSLMessageListener(SLMessageListener slMessageListener) throws SLSessionException {
        super.setSLMessageListener(slMessageListener != null ? slMessageListener : this::sendSLMessage);
    }

    private void sendSLMessage(SLMessage message) {
        try {
            String json = HTTPUtils.getJsonSerializerForFabric(connection.getHttpRequest())
                    .serialize(new HTTPEventTransmitter("", message));
            if (json != null)
                connection.getReverseProcessor().sendReverseMessage(json, false);
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
            Trace.logError(this, "Sending SL message of session '" + sessionName + "' to HTTP client failed.");
        }
    }

    public int getFetchSize() throws SLSessionException {
        checkOpened();
        return mfSession.getSLSessionData().getFetchSize();
    }

    /**
     * Sets the fetch size as the "set fetch size" command does, here and in the contexts of the
     * session.
     */
    public void setFetchSize(int fetchSize) throws SLSessionException {
        SLResponse response = slangRequest(AbstractSetFetchSizeOperation.NAME + " " + fetchSize);
        if (!response.isOK())
            throw new SLSessionException(7002, response.getException() != null ?
                    response.getException().getMessage() : response.getText());
    }

    public long getRequestTimeout() throws SLSessionException {
        checkOpened();
        return mfSession.context.accessor.getRequestTimeout();
    }

    /**
     * Raises the request through the accessor of the session's current context, e.g. to fetch the
     * next rows of a result from a dataspace.
     */
    public ImmutableEventDatagram raiseSystemRequestInDataspaceAccessor(ImmutableEventDatagram request, long timeout)
            throws Exception {
        checkOpened();
        return mfSession.context.accessor.raiseSystemRequest(request, timeout);
    }
}
