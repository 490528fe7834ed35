/*
 * Incoming channel that can also send a reply, named by a handle and flagged when it is an
 * exception.
 */
package com.alvitra.sef.network.tlp;

import com.alvitra.sef.FabricException;

import java.nio.ByteBuffer;

public interface ServerConnectionChannel extends IncomingConnectionChannel {

	void sendReply(long replyHandle, boolean isException, ByteBuffer message) throws FabricException;
}
