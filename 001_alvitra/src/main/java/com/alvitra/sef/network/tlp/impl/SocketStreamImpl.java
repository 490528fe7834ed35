/*
 * Reads and writes buffers through the socket's NIO channel, so the socket must have an associated
 * channel.
 */
package com.alvitra.sef.network.tlp.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

class SocketStreamImpl extends AbstractConnectionChannel.SocketStream {

	@Override
	boolean doRead(ByteBuffer readBuffer) throws IOException {
		return channel.socket.getChannel().read(readBuffer) != -1;
	}

	@Override
	void doWrite(ByteBuffer packetBuffer) throws IOException {
		// A channel write may send only part of the buffer, so this loops until nothing remains.
		while (packetBuffer.remaining() > 0) {
			channel.socket.getChannel().write(packetBuffer);		
		}
	}
}
