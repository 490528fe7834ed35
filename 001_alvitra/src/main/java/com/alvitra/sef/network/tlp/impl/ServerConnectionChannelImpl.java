/*
 * Server side of a connection channel: a Reader worker repeatedly fills the shared read buffer
 * from the socket stream and hands each chunk to TLPPacketHandler, which reassembles packets
 * across chunks. Replies are sent through the connection, and incoming replies are matched to
 * waiting requests by request id. An init overload must run before doOpen, because it creates the
 * Reader, which allocates the read buffer; doClose stops the Reader before closing the socket.
 */
package com.alvitra.sef.network.tlp.impl;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.tlp.IncomingConnectionChannel;
import com.alvitra.sef.network.tlp.IncomingConnectionChannelType;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;
import com.alvitra.sef.network.tlp.SocketConfiguration;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ServerConnectionChannelImpl extends AbstractConnectionChannel implements ServerConnectionChannel, IncomingConnectionChannel {
	
	IncomingConnectionChannelType channelType = IncomingConnectionChannelType.RELIABLE;
 	/**
 	 * Default read chunk size, 64 KiB; also the capacity of each newly allocated read buffer.
 	 */
 	int readerBufferSize = 65536;
 	SocketConfiguration socketConfiguration = new SocketConfiguration();

	transient TLPPacketHandler tlpPacketHandler;
	transient Reader reader;
	transient ByteBuffer readBuffer;

	@Override
	public void init(boolean keepAlive) {
		if (socketConfiguration == null) {
			socketConfiguration = new SocketConfiguration();
		}
		socketConfiguration.keepAlive = keepAlive;
	}
	
	/**
	 * Requires tlpPacketHandler to be set first, through the three-argument init or
	 * initPacketHandler.
	 */
	public void setPacketHandler(PacketHandler packetHandler) {
		tlpPacketHandler.setPacketHandler(packetHandler);
	}

	@Override
	public void sendReply(long requestId, boolean requestSuccessful, ByteBuffer replyData) throws FabricException {
		connection.sendReply(requestId, requestSuccessful, replyData);
	}

	void sendReplyDirect(ByteBuffer replyData) throws FabricException {
		connection.sendReplyDirect(replyData);
	}
	
	public void onReply(long requestId, byte status, byte[] packet) {
		// Replies with no registered waiter for their id are dropped.
		ReplyWaiter replyWaiter = (ReplyWaiter) connection.getReplyWaiters().get(requestId);
		if (replyWaiter != null) {
			replyWaiter.setReply(status, packet);
		}
	}

	@Override
	protected void init(Socket socket, boolean outgoing) throws FabricException {
		super.init(socket, outgoing);
		
		// This overload leaves tlpPacketHandler unset, so initPacketHandler must supply it before
		// the Reader starts.
		reader = new Reader(readerBufferSize);
	}

	void init(Socket socket, TLPPacketHandler tlpPacketHandler, boolean outgoing) throws FabricException {
		super.init(socket, outgoing);

		initPacketHandler(tlpPacketHandler);
		reader = new Reader(readerBufferSize);
	}
	
	void initPacketHandler(TLPPacketHandler tlpPacketHandler) {
		this.tlpPacketHandler = tlpPacketHandler;
	}
	
	@Override
	public IncomingConnectionChannelType getChannelType() {
		return channelType;
	}

	@Override
	public int getReaderBufferSize() {
		return readerBufferSize;
	}
	
	@Override
	public synchronized void setReaderBufferSize(int readerBufferSize) {
		this.readerBufferSize = readerBufferSize;
		// The Reader copies the field at the start of each loop iteration, so a replaced buffer is
		// used from the next read on.
		setReadBuffer(readerBufferSize);
	}
	
	void setReadBuffer(int readerBufferSize) {
		readBuffer = ByteBuffer.allocate(readerBufferSize);
	}
	
	@Override
	public SocketConfiguration getSocketConfiguration() {
		return socketConfiguration;
	}

	@Override
	protected void doOpen() throws FabricException {
		reader.start();

		Trace.logDebug(this, "Incoming connection channel [" + socketChannelToString() + "] opened.");
	}
	
	@Override
	protected void doClose() {
		try {
			reader.stop();
			socket.close();
		} catch (IOException e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Closing of incoming socket failed.");
		}
		
		Trace.logDebug(this, "Incoming connection channel [" + socketChannelToString() + "] closed.");
	}

	class Reader extends SingleTaskWorker {
		/**
		 * Volatile so the flag set inside the reader thread is visible to whichever thread calls
		 * stop.
		 */
		volatile boolean isStopping = false;

		Reader(int readerBufferSize) {
			super("EXCH:Incoming.Channel:Reader", "Reads incoming data from connection channel (local address '"
			+ getLocalAddress() + "', remote address '" + getRemoteAddress() + "').");

			setReadBuffer(readerBufferSize);
		}

		@Override
		public void stop() {
			// while the reader is closing the connection itself, it must not wait for its own stop.
			if (!isStopping) {
				super.stop();
			}
		}

		@Override
		protected void doExecute() throws FabricException {
			while (canWork()) {
				try {
					ByteBuffer readBuffer = ServerConnectionChannelImpl.this.readBuffer;
					// Reset to position 0 and full capacity, since the previous chunk was flipped
					// and consumed.
					readBuffer.clear();

					if (socketStream.doRead(readBuffer)) {
						// Limits the handler to the bytes just read, e.g. 1500 bytes read gives
						// position 0, limit 1500.
						readBuffer.flip();
						tlpPacketHandler.processPacket(readBuffer);
					} else {
						// socket closed - stop the reader
						closeConnection();

						break;
					}
				} catch (IOException e) {
					// Errors during an intentional close, or before the channel is open, are
					// expected and not logged; otherwise the failure is logged and the connection
					// closed. Either way the loop ends.
					if (isOpened && !isClosing) {
						Trace.logException(this, e, false);
						closeConnection();
					}

					break;
				}
			}
		}

		void closeConnection() {
			// marks the reader as self stopping while the connection is being closed.
			isStopping = true;
			connection.close(false);
			// Cleared once close returns so later stop calls behave normally.
			isStopping = false;
		}
	}
}
