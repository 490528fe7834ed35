/*
 * Adds the five messaging operations of Connection to the outgoing channel contract, with the same
 * signatures: plain send, request with timeout, publish, publish-request and reply by handle.
 */
package com.alvitra.sef.network.tlp;

import com.alvitra.sef.FabricException;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Interface definition for client connection-channels.
 */
public interface ClientConnectionChannel extends OutgoingConnectionChannel {

	void send(byte[] buffer) throws FabricException;
	/**
	 * Returns the reply bytes; the declared TimeoutException covers a reply that does not come
	 * within timeout.
	 */
	byte[] sendRequest(byte[] request, long timeout) throws FabricException, TimeoutException;
	void publish(byte[] message) throws FabricException;
	byte[] publishRequest(byte[] request) throws FabricException;
	void sendReply(long replyHandle, boolean isException, ByteBuffer message) throws FabricException;
}
