/*
 * Client SL session to the Activator. connect opens a network connection whose handler is
 * installed on open, sends connect request type 2, and only then creates the SL file message
 * processor and listener. SL commands go out as request type 8. Incoming packets carrying
 * SLMessages pass through an event queue, created when a listener is set, to the
 * SLMessageListener. Incoming type 6 requests go to the file message listener. The connection must
 * be open before setSLMessageListener; closeConnection tears down the queue and then the
 * connection.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.evqueue.EventQueue;
import com.alvitra.lib.evqueue.EventQueueListener;
import com.alvitra.lib.evqueue.FlowControlMode;
import com.alvitra.lib.evqueue.IllegalQueueStateException;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.dispatcher.AbstractClientContext;
import com.alvitra.sef.dispatcher.AbstractSpecialSLSession;
import com.alvitra.sef.dispatcher.SLFileMessageListener;
import com.alvitra.sef.dispatcher.SLFileMessageProcessor;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.DefaultConnectionStateHandler;
import com.alvitra.slex.slang.SLMessageListener;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.slex.slang.SpecialSLSession;

public class ActivatorSLSessionImpl extends AbstractSpecialSLSession implements SpecialSLSession {

    public static final String SESSION_MANAGER_NAME = "ActivatorSessionManager";
    /** Name of the session. */
    public static final String SESSION_NAME = "ActivatorSession";

    /** Network connection to Activator. */
    private ActivatorNetworkConnection connection;
    /**
     * Null until setSLMessageListener runs; until then, incoming SLMessages are dropped.
     */
    private EventQueue<SLMessage> slMessageQueue;
    private SLFileMessageProcessor slFileMessageProcessor;
    private SLFileMessageListener slFileMessageListener;
    /**
     * Shared by all instances; it supplies the number passed to the superclass constructor.
     */
    private static final LongNumberAllocatorSimple SESSION_NAME_ALLOCATOR = new LongNumberAllocatorSimple();

    /**
     * C-tor.
     *
     * @param context   Client context.
     * @param url       Activator URL.
     * @param userName  User name.
     * @param password  User password.
     * @param timeout   Connection timeout.
     *
     * @throws SLSessionException on failure.
     */
    public ActivatorSLSessionImpl(AbstractClientContext context, String url, String userName, String password,
            long timeout, boolean fromSlangTool)
            throws SLSessionException {
        super(context, SESSION_NAME_ALLOCATOR.getNumber(), url, userName, password, timeout, fromSlangTool);
    }

    /** {@inheritDoc} */
    protected ConnectReplyData connect(long timeout, String userName, String password, boolean fromSlangTool) throws Exception {
        try {
            // Each opened connection gets a PacketHandlerImpl, so incoming packets reach this
            // session. An abnormal close triggers forcedClose.
            connection = new ActivatorNetworkConnection.ConnectionFactory(
                new DefaultConnectionStateHandler() {
                    public void onOpen(Connection conn, boolean outgoing) throws FabricException {
                        conn.setPacketHandler(new PacketHandlerImpl(conn));
                    }

                    public void onClose(Connection conn, boolean isNormal) {
                        if (!isNormal)
                            forcedClose();
                    }
                },
                ThreadPoolType.DYNAMIC, 10).createConnection(new LinkAddress(url), timeout);
            connection.open(true);
        }
        catch (Throwable thr) {
            throw new FabricException("Opening connection to Activator failed.", thr);
        }
        try {
            // The file message processor is created only after the connect reply arrives.
            // setSLMessageListener and incoming type 6 requests therefore depend on a successful
            // connect.
            AbstractSpecialSLSession.ConnectReplyData data = connection.connect(
                    (byte)2, getComponentName(), getName(),
                    userName, password, fromSlangTool);
            createSLFileMessageListener();
            return data;
        }
        catch (Throwable thr) {
            // On failure, the open connection is closed and the field cleared before rethrowing,
            // so no half-opened connection is kept.
            Activator.logException(thr, true);
            Activator.logError("Opening session to Activator failed.");
            // Close connection.
            connection.close(true);
            connection = null;
            throw new FabricException("Opening session to Activator failed.", thr);
        }
    }

    /** {@inheritDoc} */
    protected void closeConnection() {
        // Once the queue is cleared, packets that arrive before the connection closes are dropped
        // by onPacket's null check.
        destroySLMessageQueue();
        connection.close(true);
    }

    /** {@inheritDoc} */
    protected static String getMFSessionName(long sessionId) {
        // Builds the name with the same "Activator" prefix that getPrefix returns.
        return getMFSessionName("Activator", sessionId);
    }

    /** {@inheritDoc} */
    protected String getPrefix() {
        return "Activator";
    }

    /** {@inheritDoc} */
    @Override
    protected SLResponse doInvokeRequest(CloneableDataObject context, long timeout) throws Exception {
        // Sent as request type 8. A reply that is not an SLResponse throws ClassCastException.
        return (SLResponse)connection.invokeRequest((byte)8, context, timeout);
    }

    /** {@inheritDoc} */
    public synchronized void setSLMessageListener(SLMessageListener listener) throws SLSessionException {
        checkOpened();

        // The first call creates and starts the queue. Later calls only swap its listener, and if
        // the queue refuses, the exception is ignored and the previous listener stays.
        if (slMessageQueue == null) {
            // Create async message queue.
            slMessageQueue = new EventQueue<SLMessage>("FSYS:ActivatorSLSession", new SLMessageQueueListener(listener));
            slMessageQueue.setFlowControlMode(FlowControlMode.DROP);
            slMessageQueue.start();
        }
        else {
            try {
                slMessageQueue.setListener(new SLMessageQueueListener(listener));
            }
            catch (IllegalQueueStateException exception) {
                // Ignore.
            }
        }

        // Pass SLMessageListener to SLFileMessageProcessor.
        slFileMessageProcessor.setSLMessageListener(listener);
    }

    /**
     * Adapter that forwards each dequeued SLMessage to the SLMessageListener on the queue's
     * thread.
     */
    private static class SLMessageQueueListener implements EventQueueListener<SLMessage> {

        SLMessageListener listener;

        SLMessageQueueListener(SLMessageListener listener) {
            this.listener = listener;
        }

        public void onObject(SLMessage msg) {
            listener.onMessage(msg);
        }
    }

    /** Destroy SLMessage queue. */
    private void destroySLMessageQueue() {
        // Closed, then stopped, then cleared, so a later setSLMessageListener builds a fresh
        // queue.
        if (slMessageQueue != null) {
            slMessageQueue.close();
            slMessageQueue.stop();
            slMessageQueue = null;
        }
    }

    /** Create SLFileMessageListener. */
    private void createSLFileMessageListener() {
        slFileMessageProcessor = new SLFileMessageProcessor();
        slFileMessageListener = new SLFileMessageListener(slFileMessageProcessor);
    }

    private class PacketHandlerImpl extends ActivatorNetworkConnection.DefaultPacketHandler {

        public PacketHandlerImpl(Connection connection) {
            super(connection);
        }

        /**
         * Strips the 8-byte message id, deserializes the rest and enqueues only SLMessages. Any
         * failure is logged and not propagated.
         */
        public void onPacket(byte[] data) {
            try {
                Object obj = connection.unpack(getMessageBytes(data));
                if (obj instanceof SLMessage && slMessageQueue != null)
                    slMessageQueue.enqueue((SLMessage)obj);
            }
            catch (Exception exception) {
                Activator.logException(exception, "Packet processing failed.");
            }
        }

        /** {@inheritDoc} */
        protected Object processRequest(byte type, byte[] handlerData, Object data, long timeout) throws FabricException {
            // Type 6 requests go to the file message listener. A FabricRequestException is
            // returned as the response object, so it is packed and sent back, and the remote
            // raiser turns it into an IOException from its cause.
            switch (type) {
                case 6:
                    try {
                        return slFileMessageListener.onRequest((ImmutableEventDatagram)data);
                    }
                    catch (FabricRequestException exception) {
                        return exception;
                    }
            }
            // Every other type falls back to the base handler, which returns null.
            return super.processRequest(type, handlerData, data, timeout);
        }
    }

    /** {@inheritDoc} */
    public PromptSLResponse getPrompt() {
        return getPrompt(getUserName(), getNodeName());
    }

    /**
     * Get default session prompt
     *
     * @param userName Session user
     * @param serverName Server name
     * @return Session prompt
     */
    public static PromptSLResponse getPrompt(String userName, String serverName) {
        // For example, user "admin" on server "node1" gets the prompt "node1[Activator]".
        PromptSLResponse pr = new PromptSLResponse(userName, serverName, "Activator", "Activator");
        pr.setPrompt(serverName + "[Activator]");
        return pr;
    }

    /**
     * Log message with Trace
     *
     * @param message logged message
     */
    protected void logInfo(String message) {
        // Logged under the Activator class rather than this session class.
        Trace.logInfo(Activator.class, message);
    }
}
