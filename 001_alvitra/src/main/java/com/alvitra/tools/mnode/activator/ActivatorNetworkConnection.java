/*
 * Client and server connection for Activator traffic, built on the TLP connection classes. A
 * request frame is one type byte followed by the serialized payload. A one-way message is an
 * 8-byte id followed by the serialized object. Replies are deserialized with the same serializer.
 * ConnectionFactory makes the base factory produce this subclass. DefaultPacketHandler splits
 * incoming requests by their type byte and leaves the actual handling to subclasses.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractSpecialSLSession;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.ConnectionStateHandler;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;
import com.alvitra.sef.network.tlp.impl.ConnectionFactoryImpl;
import com.alvitra.sef.network.tlp.impl.ConnectionImpl;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class ActivatorNetworkConnection extends ConnectionImpl {

    /** Session identification number. */
    long sessionId = -1;
    /** Data received in response to the connect request. */
    AbstractSpecialSLSession.ConnectReplyData connectData;
    /**
     * Default serializer from JSerializerFactory. pack and unpack use it in both directions.
     */
    JSerializer serializer;
    /**
     * Timeout used by the invokeRequest overloads that take none.
     */
    static final long DEFAULT_TIMEOUT = 5000;
    /**
     * TYPE_SIZE is the length of the request-type prefix. ID_SIZE matches the long written by
     * sendMessage(long, Object).
     */
    static final int TYPE_SIZE = 1;
    static final int ID_SIZE = 8;

    protected ActivatorNetworkConnection(ConnectionFactoryImpl factory, ClientConnectionChannel clientChannel,
            ServerConnectionChannel serverChannel, ConnectionStateHandler connectionStateHandler)
        throws FabricException
    {
        super(factory, clientChannel, serverChannel, connectionStateHandler);

        try {
            serializer = JSerializerFactory.getInstance().getDefaultSerializer();
        }
        catch (Exception ex) {
            // A serializer that cannot be obtained makes the constructor fail.
            throw new FabricException("Initializing ActivatorNetworkConnection failed.", ex);
        }
    }

    public AbstractSpecialSLSession.ConnectReplyData connect(byte requestType, String componentName,
            String slSessionName, final String userName, final String password, boolean fromSlangTool) throws Exception {
        // Passes -1 as the process id.
        return connect(requestType, componentName, slSessionName, userName, password, -1, fromSlangTool);
    }

    public AbstractSpecialSLSession.ConnectReplyData connect(byte requestType, String componentName,
            String slSessionName, final String userName, final String password, long processId, boolean fromSlangTool) throws Exception {
        // The reply is kept in connectData as well as returned. The session id is not set here;
        // callers set it through setSessionId.
        connectData = (AbstractSpecialSLSession.ConnectReplyData)invokeRequest(requestType,
                new AbstractSpecialSLSession.ConnectRequestData(componentName, slSessionName,
                        userName, createDigest(userName, password), processId, fromSlangTool));
        return connectData;
    }

    long getSessionId() {
        return sessionId;
    }

    void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public Object invokeRequest(byte type) throws Exception {
        return invokeRequest(type, null);
    }

    public Object invokeRequest(byte type, Object data) throws Exception {
        return invokeRequest(type, data, DEFAULT_TIMEOUT);
    }

    public Object invokeRequest(byte type, Object data, long timeout) throws Exception {
        // With null data, only the type byte is sent. A null reply gives null rather than a
        // deserialization attempt.
        byte[] result = invokeRequest(type, data != null ? pack(data) : null, timeout);
        return result != null ? unpack(result) : null;
    }

    private byte[] invokeRequest(byte type, byte[] data, long timeout) throws Exception {
        // For example, type 8 with a 20-byte payload gives a 21-byte buffer: byte 0 is 8, and
        // bytes 1 to 20 are the payload.
        ByteBuffer buffer = ByteBuffer.allocate(TYPE_SIZE + (data != null ? data.length : 0));
        buffer.put(type);
        if (data != null)
            buffer.put(data);

        return sendRequest(buffer.array(), timeout);
    }

    public byte[] invokeRoutedRequest(byte[] data, long timeout) throws FabricException, TimeoutException {
        // Sends the bytes as given, with no type prefix and no serialization, so the caller must
        // supply a complete frame.
        return sendRequest(data, timeout);
    }

    public void sendMessage(byte[] buffer) throws Exception {
        // Raw bytes are sent without the id prefix that the object overloads add.
        send(buffer);
    }

    public void sendMessage(Object object) throws Exception {
        // Uses -1 as the message id.
        sendMessage(-1, object);
    }

    public void sendMessage(long id, Object object) throws Exception {
        byte[] objBytes = pack(object);
        // For example, a 30-byte serialized object gives a 38-byte buffer. The first 8 bytes hold
        // the id in ByteBuffer's default big-endian order.
        ByteBuffer buffer = ByteBuffer.allocate(ID_SIZE + objBytes.length);
        buffer.putLong(id).put(objBytes);
        send(buffer.array());
    }

    private byte[] pack(Object object) throws FabricException {
        try {
            return serializer.serialize(object);
        }
        catch (Exception ex) {
            throw new FabricException("Serialization of '" + object.getClass().toString() + "' failed.", ex);
        }
    }

    public Object unpack(ByteBuffer buffer) throws FabricException {
        // Consumes the bytes from the buffer's current position to its limit. An empty remainder
        // returns null without calling the serializer.
        if (buffer.hasRemaining()) {
            byte[] result = new byte[buffer.remaining()];
            buffer.get(result);
            return unpack(result);
        }

        return null;
    }

    public Object unpack(byte[] buffer) throws FabricException {
        try {
            return serializer.deserialize(buffer);
        }
        catch (Exception ex) {
            throw new FabricException("Deserialization of packet failed.", ex);
        }
    }

    /** Factory for creating ActivatorNetworkConnection. */
    public static class ConnectionFactory extends ConnectionFactoryImpl {

        public ConnectionFactory(ThreadPoolType requestProcessorThreadPoolType, int requestProcessorQueueMaxSize) {
            super(requestProcessorThreadPoolType, requestProcessorQueueMaxSize);
        }

        public ConnectionFactory(ConnectionStateHandler connectionStateHandler,
                ThreadPoolType requestProcessorThreadPoolType, int requestProcessorQueueMaxSize) {
            super(connectionStateHandler, requestProcessorThreadPoolType, requestProcessorQueueMaxSize);
        }

        public ActivatorNetworkConnection createConnection(LinkAddress linkAddress, long connectTimeout)
            throws FabricException
        {
            // The cast holds because the protected createConnection below is what the base factory
            // uses to build connections.
            return (ActivatorNetworkConnection)super.createConnection(linkAddress, connectTimeout);
        }

        protected ConnectionImpl createConnection(ClientConnectionChannel clientChannel,
                ServerConnectionChannel serverChannel, ConnectionStateHandler connectionStateHandler)
            throws FabricException
        {
            return new ActivatorNetworkConnection(this, clientChannel, serverChannel, connectionStateHandler);
        }
    }

    /**
     * Base packet handler. Its request hooks return null, so no reply body is sent, and its packet
     * and publication callbacks do nothing; subclasses override what they need.
     */
    public static class DefaultPacketHandler implements PacketHandler {

        ActivatorNetworkConnection connection;

        public DefaultPacketHandler(Connection connection) {
            this.connection = (ActivatorNetworkConnection)connection;
        }

        /**
         * The type byte is read first. Broadcast requests receive the raw handlerData, type byte
         * included, and are never deserialized. Other requests get the rest of the buffer
         * deserialized. A null response yields a null reply buffer.
         */
        public ByteBuffer onRequest(long id, byte[] handlerData, long timeout) throws FabricException {
            ByteBuffer buffer = ByteBuffer.wrap(handlerData);
            byte type = buffer.get();
            Object response = isBroadcastRequest(type) ?
                    processBroadcastRequest(type, handlerData, timeout) :
                    processRequest(type, handlerData, connection.unpack(buffer), timeout);
            return response != null ? ByteBuffer.wrap(connection.pack(response)) : null;
        }

        protected Object processRequest(byte type, byte[] handlerData, Object data, long timeout) throws FabricException {
            return null;
        }

        protected Object processBroadcastRequest(byte type, byte[] handlerData, long timeout) throws FabricException {
            return null;
        }

        /** Request types 10 and 11 start and stop a broadcast. */
        private boolean isBroadcastRequest(byte type) {
            return type == 10 || type == 11;
        }

        public void onPacket(byte[] handlerData) {
        }

        /**
         * Skips the 8-byte id written by sendMessage(long, Object) and returns the serialized
         * object bytes. Input shorter than 8 bytes throws BufferUnderflowException.
         */
        protected byte[] getMessageBytes(byte[] data) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.getLong();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }

        public void onPublication(byte[] handlerData) {
        }

        public byte[] onPublicationRequest(byte[] handlerData) throws FabricException {
            return null;
        }
    }
}
