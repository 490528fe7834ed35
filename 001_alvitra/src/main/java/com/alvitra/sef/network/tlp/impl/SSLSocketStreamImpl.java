/*
 * Adapts a socket's blocking input and output streams to the channel's buffer-based read and write
 * calls; init must run first, since it fetches both streams from the channel's socket.
 */
package com.alvitra.sef.network.tlp.impl;

import com.alvitra.sef.FabricException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class SSLSocketStreamImpl extends AbstractConnectionChannel.SocketStream {
	
	private InputStream inStream;
	private OutputStream outStream;
	
	@Override
	void init(AbstractConnectionChannel channel) throws FabricException {
		super.init(channel);
		
		try {
			inStream = channel.socket.getInputStream();
			outStream = channel.socket.getOutputStream();
		} catch (IOException e) {
			throw new FabricException("Initialization of socket output stream failed.", e);
		}
	}

	@Override
	boolean doRead(ByteBuffer readBuffer) throws IOException {
		int read = inStream.read(readBuffer.array());
		if (read == -1) {
			return false;
		}
		
		// Position becomes the byte count so the caller's flip exposes exactly what was read, e.g.
		// 120 bytes read gives limit 120.
		readBuffer.position(read);
			
		return true;
	}

	@Override
	void doWrite(ByteBuffer packetBuffer) throws IOException {
		outStream.write(packetBuffer.array(), packetBuffer.position(), packetBuffer.remaining());
		// Moves position to limit so the buffer reads as fully sent.
		packetBuffer.position(packetBuffer.position() + packetBuffer.remaining());
	}
}
