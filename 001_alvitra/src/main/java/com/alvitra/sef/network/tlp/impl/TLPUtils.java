/*
 * Performs the identifier handshake on new sockets: getUid runs a ConnectionChannelUidReader
 * through a TaskExecutor limited by TIMEOUT. The reader reads one fixed-size packet, checks magic
 * and type, extracts a UUID and a type byte, optionally validates them and writes a reply.
 */
package com.alvitra.sef.network.tlp.impl;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.ExecutedTask;
import com.alvitra.lib.concurrent.TaskExecutor;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractTLPUtils;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.net.ssl.SSLContext;

class TLPUtils extends AbstractTLPUtils {

	static Pair<UUID, Byte> getUid(ConnectionChannelUidReader reader, Socket socket) throws Throwable {
		return new TaskExecutor<Pair<UUID, Byte>, Socket>().execute(reader, socket, ConnectionChannelUidReader.TIMEOUT);
	}

	interface ConnectionTypeValidator {
		/**
		 * Returns the rejection instead of throwing it, so execute can send the refusal reply
		 * before failing.
		 */
		InvalidConnectionTypeException validate(Pair<UUID, Byte> uidAndType);
	}

	static class ConnectionChannelUidReader implements ExecutedTask<Pair<UUID, Byte>, Socket> {
		
		static final long TIMEOUT = 10000;
		String name, description;
		ConnectionTypeValidator validator;
		/**
		 * Whether a reply, either the echoed packet or a refusal, is written back to the peer.
		 */
		boolean writeReply;

		ConnectionChannelUidReader(String name, String description, ConnectionTypeValidator validator, boolean writeReply) {
			this.name = name;
			this.description = description;
			this.validator = validator;
			this.writeReply = writeReply;
		}

		@Override
		public String getType() {
			return "EXCH";
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public Pair<UUID, Byte> execute(Socket socket) throws Exception {
			ByteBuffer buffer = ByteBuffer.allocate(PacketUtils.SOCKET_UID_SIZE);

			// A stream read may return fewer bytes than requested, so this loops until the buffer
			// is full; end of stream first fails the handshake.
			while (buffer.hasRemaining()) {
				int read = socket.getInputStream().read(buffer.array(), buffer.position(), buffer.remaining());
				if (read == -1) {
					throw new IOException("Socket closed.");
				}
		
				buffer.position(buffer.position() + read);
			}
	
			if (!PacketUtils.isMagic(buffer.flip())) {
				throw new FabricException("Wrong MAGIC field. Probably attempt to establish SSL session with plain acceptor.");
			}
	
			byte type = buffer.get();
			if (type != 0) {
				throw new FabricException("Wrong type.");
			}
	
			// Java evaluates arguments left to right, so the first long is the UUID's most
			// significant bits, the second its least, then one type byte.
			Pair<UUID, Byte> uidAndType = new Pair<>(new UUID(buffer.getLong(), buffer.getLong()), buffer.get());

			ByteBuffer replyBuffer = buffer.flip();
			Exception error = null;
			if (validator != null) {
				error = validator.validate(uidAndType);
				if (error != null) {
					// The refusal reply keeps the received UUID but carries type -1.
					replyBuffer = PacketUtils.createPacketChannelUid(uidAndType.first, (byte) -1);
				}
			}

			if (writeReply) {
				// Writes the whole backing array, regardless of position and limit.
				socket.getOutputStream().write(replyBuffer.array());
			}

			if (error != null) {
				// Thrown only after the reply is written, so the peer learns of the refusal first.
				throw error;
			}

			return uidAndType;
		}
	};

	/**
	 * Failures while closing are logged rather than thrown.
	 */
	static void closeInvalidSocket(Socket socket) {
		try {
			socket.close();
		} catch (Exception e) {
			Trace.logException(TLPUtils.class, e, true);
			Trace.logError(TLPUtils.class, "Closing invalid socket '" + socket.getInetAddress() + "' failed.");
		}
	}

	/**
	 * Creates SSL context by delegating to the parent class.
	 */
	protected static SSLContext createSSLContext() throws FabricException {
		return AbstractTLPUtils.createSSLContext();
	}
}
