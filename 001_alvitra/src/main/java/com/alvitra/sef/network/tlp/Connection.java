package com.alvitra.sef.network.tlp;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.Address;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Connections are created from a connection factory and returned to the caller upon creation.
 */
public interface Connection {

	/**
	 * Returns the address used to establish this connection.
	 * 
	 * @return the address used to establish this connection
	 */
	Address getAddress();
	
	/**
	 * Name of the acceptor this connection belongs to.
	 */
	String getAcceptorName();
	
	/**
	 * Sets the packet handler that will be used to process incoming requests on this connection.
	 * 
	 * @param packetHandler the packet handler to be used
	 */
	void setPacketHandler(PacketHandler packetHandler);
	
	/**
	 * Indicates whether the connection is open.
	 */
	boolean isOpened();
	
	/**
	 * Opens the connection.
	 * 
	 * @param isOutgoing a boolean flag to indicate that this is an outgoing connection or not
	 * @throws FabricException if the connection could not be opened
	 */
	void open(boolean isOutgoing) throws FabricException;
	
	/**
	 * Closes the connection.
	 * 
	 * @param isAsync a boolean flag to indicate that the method can be processed asynchronously
	 */
	void close(boolean isAsync);
	
	/**
	 * Plain send, blocking request/reply with a timeout, publication, and a reply to a received
	 * request.
	 */
	void send(byte[] buffer) throws FabricException;
	byte[] sendRequest(byte[] request, long timeout) throws FabricException, TimeoutException;
	void publish(byte[] message) throws FabricException;
	byte[] publishRequest(byte[] request) throws FabricException;
	void sendReply(long replyHandle, boolean isException, ByteBuffer message) throws FabricException;
}
