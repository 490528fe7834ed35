/*
 * Outgoing side of a connection channel: it frames payloads with PacketUtils and writes them to
 * the socket through the inner Writer. Publishes go into the Writer's buffer, which a worker
 * thread flushes every writerFlushDelay milliseconds. Sends, requests and replies first flush that
 * buffer and then write at once, all under the Writer's mutex, so bytes leave in call order.
 * Requests take an id from requestIdAllocator, register a ReplyWaiter in the connection's map and
 * block until it is answered. init(Socket, boolean) must run before any send, because it creates
 * the Writer and the allocator.
 */
package com.alvitra.sef.network.tlp.impl;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.Worker;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.OutgoingConnectionChannel;
import com.alvitra.sef.network.tlp.OutgoingConnectionChannelType;
import com.alvitra.sef.network.tlp.SocketConfiguration;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Default implementation of outgoing connection channel.
 *
 */
public class ClientConnectionChannelImpl extends
		AbstractConnectionChannel implements ClientConnectionChannel, OutgoingConnectionChannel {

	OutgoingConnectionChannelType channelType = OutgoingConnectionChannelType.ASYNC;
	/**
	 * Milliseconds the writer thread waits between flushes, passed to Object.wait; 0 or less makes
	 * put write each packet at once.
	 */
	int writerFlushDelay = 1;
	/**
	 * Capacity of the writer buffer, and also the size at which put skips the buffer and writes a
	 * packet directly.
	 */
	int writerBufferSize = 64 * 1024;
	/**
	 * Packets longer than this are written to the socket in slices of this many bytes.
	 */
	int streamingThreshold = 64 * 1024;

	SocketConfiguration socketConfiguration = new SocketConfiguration();

	/**
	 * Both are created in init(Socket, boolean), so they are null until then; being transient,
	 * they are left out of serialization.
	 */
	transient LongNumberAllocatorSimple requestIdAllocator;
	transient Writer writer;

	/**
	 * Sets the keep-alive mode of the socket configuration, creating the configuration if it is missing.
	 *
	 * @param keepAlive Connection channel socket type ('true' if keep-alive mode, 'false' otherwise).
	 */
	@Override
	public void init(boolean keepAlive) {
		if (socketConfiguration == null)
			socketConfiguration = new SocketConfiguration();

		socketConfiguration.keepAlive = keepAlive;
	}

	@Override
	public void send(byte[] packet) throws FabricException {
		// flushAndWrite empties any buffered publish data first, so a send never overtakes earlier
		// publishes.
		sendDirect(
				PacketUtils.createAsyncPacket((byte) 2, packet));
	}

	public void send(ByteBuffer packet) throws FabricException {
		sendDirect(
				PacketUtils.createAsyncPacket((byte) 2, packet));
	}

	/**
	 * Takes a packet already framed by createPacketForSend and filled in by the caller.
	 */
	void sendDirect(ByteBuffer packet) throws FabricException {
		writer.flushAndWrite(packet);
	}

	ByteBuffer createPacketForSend(int packetLength) {
		return PacketUtils.createAsyncPacket(
				(byte) 2, packetLength);
	}

	@Override
	public byte[] sendRequest(byte[] packet, long timeout) throws FabricException, TimeoutException {
		// The id is framed into the packet and is the key the reply is matched by.
		Long requestId = requestIdAllocator.getNumber();
        return checkReply(requestId,
				doSendRequest(
						requestId,
						PacketUtils.createPeerToPeerSyncPacket(requestId, timeout, packet),
						timeout));
	}

	/**
	 * requestId must be the one paired with packet by createPacketForSendRequest, or the reply
	 * will not reach this waiter.
	 */
	byte[] sendRequestDirect(Long requestId, ByteBuffer packet, long timeout)
			throws FabricException, TimeoutException {
		return checkReply(requestId,
				doSendRequest(
						requestId,
						packet,
						timeout));
	}

	private static byte[] checkReply(Long requestId, byte[] reply) throws TimeoutException {
		// A null reply means the waiter returned without an answer, so it is reported as a
		// timeout.
		if (reply == null)
			throw new TimeoutException("Reply timeout expired.");
		return PacketUtils.normalizeReply(reply);
	}

	/**
	 * Returns the allocated id with the empty packet so that the caller can pass both to
	 * sendRequestDirect.
	 */
	Pair<Long,ByteBuffer> createPacketForSendRequest(long timeout, int packetLength) {
		long requestId = requestIdAllocator.getNumber();
		return new Pair<Long, ByteBuffer>(
				requestId,
				PacketUtils.createPeerToPeerSyncPacket(requestId, timeout, packetLength));
	}

	@Override
    public void publish(byte[] packet) throws FabricException {
		// Goes through put, so with a positive flush delay it may sit in the buffer until the next
		// flush.
		publishDirect(
				PacketUtils.createAsyncPacket((byte) 4, packet));
	}

	void publishDirect(ByteBuffer packet) throws FabricException {
		writer.put(packet);
	}

	ByteBuffer createPacketForPublish(int packetLength) {
		return PacketUtils.createAsyncPacket(
				(byte) 4, packetLength);
	}

	@Override
	public byte[] publishRequest(byte[] packet) throws FabricException {
		long requestId = requestIdAllocator.getNumber();
		return publishRequestDirect(
				requestId,
				PacketUtils.createPubSubSyncPacket(requestId, packet));
	}

	byte[] publishRequestDirect(Long requestId, ByteBuffer packet)
			throws FabricException {
		// Waits with timeout 0 and does not turn a null reply into a TimeoutException as
		// checkReply does.
		return PacketUtils.normalizeReply(doSendRequest(requestId, packet, 0));
	}

	Pair<Long,ByteBuffer> createPacketForPublishRequest(int packetLength) {
		long requestId = requestIdAllocator.getNumber();
		return new Pair<Long, ByteBuffer>(
				requestId,
				PacketUtils.createPubSubSyncPacket(requestId, packetLength));
	}

	protected byte[] doSendRequest(Long requestId, ByteBuffer packet, long timeout)
			throws FabricException {
		ReplyWaiter replyWaiter = new ReplyWaiter();
		// The waiter is registered before the packet is written, so a reply that comes back at
		// once has a waiter to go to.
		connection.getReplyWaiters().put(requestId, replyWaiter);
		writer.flushAndWrite(packet);
		try {
			// A negative timeout is clamped to 0.
			replyWaiter.doWait(timeout > 0 ? timeout : 0);
		} catch (FabricException exception) {
			// A waiter that is already closed is not removed here.
			if (!replyWaiter.isClosed())
				connection.getReplyWaiters().remove(requestId);
			throw exception;
		}
		connection.getReplyWaiters().remove(requestId);
		return replyWaiter.getReply();
	}

	@Override
	public void sendReply(long requestId, boolean status, ByteBuffer packet) throws FabricException {
		// A null payload is replaced by PacketUtils.NULL_REPLY, so a reply packet is always sent.
		writer.flushAndWrite(
				PacketUtils.createSyncReplyPacket(
						requestId,
						status,
						packet != null ? packet : ByteBuffer.wrap(PacketUtils.NULL_REPLY)));
	}

	void sendReplyDirect(ByteBuffer packet) throws FabricException {
		writer.flushAndWrite(packet);
	}

	ByteBuffer createPacketForSendReply(long requestId, int packetLength) {
		// Prefilled replies always carry status true.
		return PacketUtils.createSyncReplyPacket(requestId, true, packetLength);
	}

	@Override
	public String toString() {
		// Needs init to have run, since writer is null before that.
		return super.toString() + ", " + writer.toString();
	}

	/**
	 * Initializes connection channel by creating the channel writer and the request id allocator.
	 *
	 * @param socket Connection channel socket object.
	 * @param isOutgoing Connection channel direction.
	 */
	@Override
	protected void init(Socket socket, boolean isOutgoing) throws FabricException {
		super.init(socket, isOutgoing);
		// The writer reads the local and remote addresses for its description, so it is built
		// after super.init.
		writer = new Writer(writerFlushDelay, writerBufferSize);
		requestIdAllocator = new LongNumberAllocatorSimple();
	}

	/**
	 * Starts channel writer if the flush delay is positive.
	 */
	@Override
	protected void doOpen() throws FabricException {
		// With a delay of 0 or less no thread is started, and put writes directly.
		if (writerFlushDelay > 0)
			writer.start();
		Trace.logDebug(this, "Outgoing connection channel [" + socketChannelToString() + "] opened.");
	}

	/**
	 * Stops channel writer and closes client socket.
	 */
	@Override
	protected void doClose() {
		try {
			// An IOException here is logged, not thrown, and the closed message is logged either
			// way.
			writer.stop();
			socket.close();
		} catch (IOException exception) {
			Trace.logException(this, exception, true);
			Trace.logError(this, "Closing outgoing socket failed.");
		}
		Trace.logDebug(this, "Outgoing connection channel [" + socketChannelToString() + "] closed.");
	}

	/**
	 * Returns channel type.
	 *
	 * @return channel type.
	 */
	@Override
	public OutgoingConnectionChannelType getChannelType() {
		return channelType;
	}

	/**
	 * Returns channel writer delay.
	 *
	 * @return channel writer delay.
	 */
	@Override
	public int getWriterFlushDelay() {
		return writerFlushDelay;
	}

	/**
	 * Sets channel writer delay.
	 *
	 * @param writerFlushDelay channel writer delay.
	 */
	@Override
	public void setWriterFlushDelay(int writerFlushDelay) {
		this.writerFlushDelay = writerFlushDelay;
		// Before init only the field changes, and init then builds the writer with it.
		if (writer != null) {
			writer.setFlushDelay(writerFlushDelay);
			if (writerFlushDelay > 0)
				writer.start();
			else
				writer.stop();
		}
	}

	/**
	 * Returns channel writer buffer size.
	 *
	 * @return channel writer buffer size.
	 */
	@Override
	public int getWriterBufferSize() {
		return writerBufferSize;
	}

	/**
	 * Sets channel writer buffer size.
	 *
	 * @param writerBufferSize channel writer buffer size.
	 */
	@Override
	public void setWriterBufferSize(int writerBufferSize) throws FabricException {
		// The field is updated only after the writer accepts the size, so a rejected size leaves
		// it unchanged.
		if (writer != null)
			writer.setBufferSize(writerBufferSize);
		this.writerBufferSize = writerBufferSize;
	}

	/**
	 * Returns channel socket streaming threshold.
	 *
	 * @return channel socket streaming threshold.
	 */
	@Override
	public int getStreamingThreshold() {
		return streamingThreshold;
	}

	/**
	 * Sets channel socket streaming threshold.
	 *
	 * @param streamingThreshold channel socket streaming threshold.
	 */
	@Override
	public void setStreamingThreshold(int streamingThreshold) {
		this.streamingThreshold = streamingThreshold;
	}

	/**
	 * Returns configuration of client socket.
	 *
	 * @return Configuration of client socket.
	 */
	@Override
	public SocketConfiguration getSocketConfiguration() {
		return socketConfiguration;
	}

	Writer getWriter() {
		return writer;
	}

	/**
	 * Worker whose buffer batches publish data; every access to the buffer and the socket goes
	 * through the mutex, and any failure closes the whole connection.
	 */
	class Writer extends Worker {

		private long flushDelay;
		private ByteBuffer buffer;

		/**
		 * Set while doExecute closes the connection, so that a stop reached on that path does not
		 * stop this worker from its own thread.
		 */
		private volatile boolean isStopping = false;

		Writer(int flushDelay, int bufferSize) throws FabricException {
			super("EXCH:Outgoing.Channel:Writer",
					"Writes outgoing data to connection channel (local address '" +
							getLocalAddress() +
					"', remote address '" +
							getRemoteAddress() + "').");
			setFlushDelay(flushDelay);
			setBufferSize(bufferSize);
		}

        int bufferSize() {
            return buffer.capacity();
        }

        synchronized void setFlushDelay(int flushDelay) {
			this.flushDelay = flushDelay;
		}

		/**
		 * Sizes of 0 or less are rejected, so the buffer always has capacity.
		 */
		void setBufferSize(int bufferSize) throws FabricException {
			if (bufferSize <= 0)
				throw new FabricException("Wrong writer buffer size specified: '" + bufferSize + "'.");
			try {
				synchronized(mutex) {
					try {
						// Pending bytes are written out before the buffer is replaced, so they are
						// not lost; in the constructor buffer is still null.
						if (buffer != null)
							flush();
						buffer = ByteBuffer.allocate(bufferSize);
					} catch(Throwable exception) {
						isClosing = true;
						throw exception;
					}
				}
			} catch(Throwable exception) {
				closeOnError(exception);
			}
		}

		void put(ByteBuffer packet) throws FabricException {
			try {
				synchronized(mutex) {
					checkOpened();
					try {
						// A packet whose limit is at least writerBufferSize bypasses the buffer;
						// with the 65536 default, a 70000-byte packet goes straight out after a
						// flush, while a 100-byte one is buffered.
						if ((flushDelay <= 0) || (packet.limit() >= writerBufferSize))
							doFlushAndWrite(packet);
						else {
							// If the packet does not fit in the space left, the buffer is emptied
							// first, so packets are never split across flushes.
							if (buffer.remaining() < packet.limit())
								flush();
							buffer.put(packet);
						}
					} catch(Throwable exception) {
						isClosing = true;
						throw exception;
					}
				}
			} catch(Throwable exception) {
				closeOnError(exception);
			}
		}

		void flushAndWrite(ByteBuffer packet) throws FabricException {
			try {
				synchronized(mutex) {
					checkOpened();
					try {
						doFlushAndWrite(packet);
					} catch(Throwable exception) {
						isClosing = true;
						throw exception;
					}
				}
			} catch(Throwable exception) {
				closeOnError(exception);
			}
		}

		void doFlushAndWrite(ByteBuffer packet) throws FabricException {
			flush();
			write(packet);
		}

		@Override
		public void run() {
			try {
				while(canWork()) {
					// Waits the flush delay, then flushes whatever publish data has gathered.
					doWait();
					doExecute();
				}
			} catch(FabricException fabricException) {}
		}

		@Override
		public void stop() {
			if (!isStopping)
				super.stop();
		}

		@Override
		public String toString() {
			return "writerTimeout=" + flushDelay + ", writerBufferSize=" + buffer.capacity();
		}

		@Override
		protected synchronized boolean doWait() {
			try {
				// With a delay of 0, Object.wait waits until notified; an interrupt just ends the
				// wait early.
				wait(flushDelay);
			} catch(InterruptedException exception) {}
			return true;
		}

		@Override
		protected void doExecute() throws FabricException {
			try {
				synchronized (mutex) {
					try {
						// A closed channel is skipped without error.
						if (isOpened())
							flush();
					} catch(Throwable exception) {
						isClosing = true;
						throw exception;
					}
				}
			} catch(Throwable exception) {
				Trace.logException(this, exception, false);
				isStopping = true;
				// closeOnError always throws a FabricException, so the exception leaves doExecute
				// and ends the loop in run.
				closeOnError(exception);
				isStopping = false;
			}
		}

		void closeOnError(Throwable exception) throws FabricException {
			// Closes the connection before rethrowing, wrapping any other Throwable in a
			// FabricException.
			connection.close(false);
			throw exception instanceof FabricException ?
					(FabricException)exception :
					new FabricException("Writing to connection channel failed.", exception);
		}

		@Override
		protected synchronized boolean hasTasks() {
			// True whenever the buffer exists, since setBufferSize rejects sizes of 0 or less.
			return buffer.capacity() > 0;
		}

		void flush() throws FabricException {
			// Position 0 means nothing is buffered; otherwise flip, write, and clear the buffer
			// for reuse.
			if (buffer.position() != 0) {
				buffer.flip();
				write(buffer);
				buffer.clear();
			}
		}

		void write(ByteBuffer packet) throws FabricException {
			// Packets still in fill mode are flipped; the buffer flipped by flush has position 0
			// and is left as it is.
			if (packet.position() > 0)
				packet.flip();
			try {
				if (packet.limit() > streamingThreshold) {
					// Large packets are written in chunks of at most streamingThreshold bytes.
					final int finalPacketLimit = packet.limit();
					// Each limit is set from the current position; for 150000 bytes and a
					// threshold of 65536, three writes happen with leftLimit at 150000, 84464 and
					// 18928, and the last restores the full limit.
					int leftLimit = finalPacketLimit;
					while(leftLimit > 0) {
						packet.limit(
								leftLimit >= streamingThreshold ?
										(packet.position() + streamingThreshold) :
										finalPacketLimit);
						socketStream.doWrite(packet);
						leftLimit -= streamingThreshold;
					}
				} else
					socketStream.doWrite(packet);
			} catch (IOException exception) {
				throw new FabricException(
						"Writing in socket '" +
								remoteAddress.toString() + "' failed.", exception);
			}
		}
	}
}
