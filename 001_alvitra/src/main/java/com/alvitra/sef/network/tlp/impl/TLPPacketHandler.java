package com.alvitra.sef.network.tlp.impl;

import com.alvitra.Trace;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.network.tlp.PacketHandler;

import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TLPPacketHandler {

	// **********************************************************************************************
	// COMPONENTS
	// **********************************************************************************************

	/**
	 * Packet items.
	 *
	 */
	protected enum PacketItem {NONE, MAGIC, TYPE, REQUEST_ID, TIMEOUT, NUMBER, STATUS, LENGTH, BODY}

	// **********************************************************************************************
	// MEMBERS
	// **********************************************************************************************

	protected ServerConnectionChannelImpl serverChannel;

	protected PacketHandler packetHandler;
	protected boolean useDirectReply = false;
	protected OutOfMemoryErrorHandler oomHandler = null;
	
	protected ByteBuffer packetBuffer;

	protected PacketItem packetItem = PacketItem.NONE;
	protected int remainingLength = 0;
	protected ByteBuffer magicBuffer = ByteBuffer.allocate(PacketUtils.MAGIC_SIZE);
	protected byte packetType = 2;
	protected ByteBuffer requestIdBuffer = ByteBuffer.allocate(Long.BYTES);
	protected long requestId;
	protected ByteBuffer timeoutBuffer = ByteBuffer.allocate(Long.BYTES);
	protected long timeout;
	protected byte status = 1;
	protected ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
	protected ByteBuffer bodyBuffer;

	// **********************************************************************************************
	// METHODS
	// **********************************************************************************************
	
	protected TLPPacketHandler(ServerConnectionChannelImpl channel, boolean useDirectReply) {
		this.serverChannel = channel;
		this.useDirectReply = useDirectReply;
	}

	public void setOutOfMemoryErrorHandler(OutOfMemoryErrorHandler handler) {
		this.oomHandler = handler;
	}
	
	protected void setPacketHandler(PacketHandler packetHandler) {
		this.packetHandler = packetHandler;
	}
	
	protected void processPacket(ByteBuffer packetBuffer) {
		this.packetBuffer = packetBuffer;
		
		try {
			processPacket();
		} catch (OutOfMemoryError e) {
			if (oomHandler != null) {
				oomHandler.handle(e);
				processException(e, false);
			} else {
				processException(e, true);
			}
		} catch (Throwable e) {
			processException(e, true);
		}
	}
	
	private void processException(Throwable error, boolean alwaysLog) {
		if (alwaysLog) {
			Trace.logException(this, error, true);
		}
		Trace.logError(this, "Processing network packet failed.");
		
		clear();
	}

	/**
	 * Processes incoming transport-level packet.
	 */
	protected void processPacket() throws FabricException {
		while (packetBuffer.hasRemaining()) {
			switch (packetItem) {
				case NONE :
					if (processMagicItem(PacketUtils.MAGIC_SIZE)
							&& processTypeItem(1)
							&& processRequestIdItem(Long.BYTES)
							&& processTimeoutItem(Long.BYTES)
							&& processStatusItem(1)
							&& processLengthItem(4)
							&& processBodyItem(bodyBuffer.limit())) {
						// nothing
					}
					break;
				case MAGIC :
					if (processMagicItem(remainingLength)
							&& processTypeItem(1)
							&& processRequestIdItem(Long.BYTES)
							&& processTimeoutItem(Long.BYTES)
							&& processStatusItem(1)
							&& processLengthItem(4)
							&& processBodyItem(bodyBuffer.limit())) {
						packetItem = PacketItem.NONE;
					}
					break;
				case TYPE :
					if (processTypeItem(remainingLength)
							&& processRequestIdItem(Long.BYTES)
							&& processTimeoutItem(Long.BYTES)
							&& processStatusItem(1)
							&& processLengthItem(4)
							&& processBodyItem(bodyBuffer.limit())) {
						packetItem = PacketItem.NONE;
					}
					break;
				case REQUEST_ID :
					if (processRequestIdItem(remainingLength)
							&& processTimeoutItem(Long.BYTES)
							&& processStatusItem(1)
							&& processLengthItem(4)
							&& processBodyItem(bodyBuffer.limit())) {
						packetItem = PacketItem.NONE;
					}
					break;
				case TIMEOUT :
					if (processTimeoutItem(remainingLength)
							&& processStatusItem(1)
							&& processLengthItem(4)
							&& processBodyItem(bodyBuffer.limit())) {
						packetItem = PacketItem.NONE;
					}
					break;
				case STATUS :
					if (processStatusItem(remainingLength)
							&& processLengthItem(4)
							&& processBodyItem(bodyBuffer.limit())) {
						packetItem = PacketItem.NONE;
					}
					break;
				case LENGTH :
					if (processLengthItem(remainingLength) && processBodyItem(bodyBuffer.limit())) {
						packetItem = PacketItem.NONE;
					}
					break;
				case BODY :
					if (processBodyItem(remainingLength)) {
						packetItem = PacketItem.NONE;
					}
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Processes MAGIC field of packet.
	 * 
	 * @param magicSize - expected size of the packet item.
	 * @return <code>true</code> if the packet item fully processed (its buffer has max required size and valid data);
	 *         <code>false</code> otherwise (packet item requires more data).
	 * @throws FabricException
	 */
	protected boolean processMagicItem(int magicSize) throws FabricException {
		if (packetBuffer.remaining() < magicSize) {
			packetItem = PacketItem.MAGIC;
			remainingLength = magicSize - packetBuffer.remaining();
			magicBuffer.put(packetBuffer);
			
			return false;
		}

		magicBuffer.put(packetBuffer.array(), packetBuffer.position(), magicSize).flip();
		packetBuffer.position(packetBuffer.position() + magicSize);

		if (!PacketUtils.isMagic(magicBuffer.array())) {
			throw new FabricException("Packet is corrupted: Wrong MAGIC field.");
		}

		magicBuffer.clear();
		
		return true;
	}

	/**
	 * Processes type of packet.
	 * 
	 * @param typeSize - expected size of the packet item.
	 * @return <code>true</code> if the packet item fully processed (its buffer has max required size and valid data);
	 *         <code>false</code> otherwise (packet item requires more data).
	 */
	protected boolean processTypeItem(int typeSize) throws FabricException {
		if (packetBuffer.remaining() < typeSize) {
			packetItem = PacketItem.TYPE;
			remainingLength = typeSize - packetBuffer.remaining();
			return false;
		}

		packetType = packetBuffer.get();
		
		return true;
	}

	/**
	 * Processes unique request identifier of packet.
	 * 
	 * @param requestIdSize - expected size of the packet item.
	 * @return <code>true</code> if the packet item fully processed (its buffer has max required size and valid data);
	 *         <code>false</code> otherwise (packet item requires more data).
	 * @throws FabricException
	 */
	protected boolean processRequestIdItem(int requestIdSize) throws FabricException {
		// only request, pub-sub request and reply packets carry a request id
		if (packetType != 3 && packetType != 5 && packetType != 6) {
			return true;
		}
		
		if (packetBuffer.remaining() < requestIdSize) {
			packetItem = PacketItem.REQUEST_ID;
			remainingLength = requestIdSize - packetBuffer.remaining();
			requestIdBuffer.put(packetBuffer);
			return false;
		}

		requestIdBuffer.put(packetBuffer.array(), packetBuffer.position(), requestIdSize).flip();
		packetBuffer.position(packetBuffer.position() + requestIdSize);
		
		requestId = requestIdBuffer.getLong();
		if (requestId <= 0) {
			throw new FabricException("Packet is corrupted: Wrong request id.");
		}
		
		requestIdBuffer.clear();
		
		return true;
	}

	/**
	 * Processes timeout of packet in milliseconds.
	 * 
	 * @param timeoutSize - expected size of the packet item.
	 * @return <code>true</code> if the packet item fully processed (its buffer has max required size and valid data);
	 *         <code>false</code> otherwise (packet item requires more data).
	 */
	protected boolean processTimeoutItem(int timeoutSize) throws FabricException {
		// only request packets carry a timeout
		if (packetType != 3) {
			return true;
		}

		if (packetBuffer.remaining() < timeoutSize) {
			packetItem = PacketItem.TIMEOUT;
			remainingLength = timeoutSize - packetBuffer.remaining();
			timeoutBuffer.put(packetBuffer);
			
			return false;
		}

		timeoutBuffer.put(packetBuffer.array(), packetBuffer.position(), timeoutSize).flip();
		packetBuffer.position(packetBuffer.position() + timeoutSize);

		timeout = timeoutBuffer.getLong();
		
		timeoutBuffer.clear();

		return true;
	}

	/**
	 * Processes status of packet.
	 * 
	 * @param statusSize - expected size of the packet item.
	 * @return <code>true</code> if the packet item fully processed (its buffer has max required size and valid data);
	 *         <code>false</code> otherwise (packet item requires more data).
	 */
	protected boolean processStatusItem(int statusSize) throws FabricException {
		// only reply packets carry a status
		if (packetType != 6) {
			return true;
		}
		
		if (packetBuffer.remaining() < statusSize) {
			packetItem = PacketItem.STATUS;
			remainingLength = statusSize - packetBuffer.remaining();
			return false;
		}

		status = packetBuffer.get();
		
		return true;
	}

	/**
	 * Processes length of packet.
	 * 
	 * @param sizeSize - expected size of the packet item.
	 * @return <code>true</code> if the packet item fully processed (its buffer has max required size and valid data);
	 *         <code>false</code> otherwise (packet item requires more data).
	 * @throws FabricException
	 */
	protected boolean processLengthItem(int sizeSize) throws FabricException {
		if (packetBuffer.remaining() < sizeSize) {
			packetItem = PacketItem.LENGTH;
			remainingLength = sizeSize - packetBuffer.remaining();
			lengthBuffer.put(packetBuffer);
			
			return false;
		}

		lengthBuffer.put(packetBuffer.array(), packetBuffer.position(), sizeSize).flip();
		packetBuffer.position(packetBuffer.position() + sizeSize);
		
		int bodySize = lengthBuffer.getInt();
		if (bodySize <= 0) {
			throw new FabricException("Packet is corrupted: Wrong length.");
		}
		
		lengthBuffer.clear();
		
		bodyBuffer = ByteBuffer.allocate(bodySize);

		return true;
	}

	/**
	 * Processes body of packet.
	 * 
	 * @param bodyLength - expected size of the packet item.
	 * @return <code>true</code> if the packet item fully processed (its buffer has max required size and valid data);
	 *         <code>false</code> otherwise (packet item requires more data).
	 */
	protected boolean processBodyItem(int bodyLength) {
		if (packetBuffer.remaining() < bodyLength) {
			packetItem = PacketItem.BODY;
			remainingLength = bodyLength - packetBuffer.remaining();
			bodyBuffer.put(packetBuffer);
			
			return false;
		}

		bodyBuffer.put(packetBuffer.array(), packetBuffer.position(), bodyLength).flip();
		packetBuffer.position(packetBuffer.position() + bodyLength);
		
		processBody();
		
		return true;
	}

	/**
	 * Processes packet body based on defined packet type.
	 */
	protected void processBody() {
		switch (packetType) {
			case 2 : // service packet
				packetHandler.onPacket(bodyBuffer.array());
				break;
			case 3 : // request packet
				serverChannel.connection.factory.getRequestThreadPool()
					.addTask(new RequestExecutor(requestId, timeout, bodyBuffer.array()));
				break;
			case 4 : // publication packet
				packetHandler.onPublication(bodyBuffer.array());
				break;
			case 5 : // pub-sub request packet
				serverChannel.connection.factory.getRequestThreadPool()
					.addTask(new PubsubRequestExecutor(requestId, bodyBuffer.array()));
				break;
			case 6 : // reply packet
				serverChannel.onReply(requestId, status, bodyBuffer.array());
				break;
			default :
				break;
		}
	}

	/**
	 * Executes regular request.
	 */
	class RequestExecutor implements Runnable {
		
		private long requestId;
		private long timeout;
		private byte[] packet;
		
		RequestExecutor(long id, long time, byte[] data) {
			requestId = id;
			timeout = time;
			packet = data;
		}

		@Override
		public void run() {
			TLPPacketHandler.this.executeRequest(requestId, timeout, packet);
		}
	}
	
	void executeRequest(final long requestId, final long timeout, final byte[] packet) {
		ByteBuffer replyPacket;
		boolean requestSuccessful = true;

		try {
			if (timeout <= 0) {
				replyPacket = packetHandler.onRequest(requestId, packet, timeout);
			} else {
				replyPacket = doExecuteRequest(requestId, timeout, packet);
			}
		} catch (TimeoutException e) {
			Trace.logError(this, "Reply timeout expired (requestId=" + requestId + ").");
			return;
		} catch (Throwable e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Execution of request " + requestId + "' failed.");
			requestSuccessful = false;
			replyPacket = ByteBuffer.wrap(e.toString().getBytes());
		}

		try {
			if (useDirectReply && requestSuccessful) {
				serverChannel.sendReplyDirect(replyPacket);
			} else {
				serverChannel.sendReply(requestId, requestSuccessful, replyPacket);
			}
		} catch (Throwable e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Sending reply on request [" + requestId + "] failed.");
		}
	}

	private ByteBuffer doExecuteRequest(final long requestId, final long timeout, final byte[] packet) throws Throwable {
		try {
			return (ByteBuffer) serverChannel.connection.factory.getRequestThreadPool()
				.addTask(() -> {
					return packetHandler.onRequest(requestId, packet, timeout);
				}).get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new Exception("Execution interrupted.");
		} catch (CancellationException e) {
			throw new Exception("Execution cancelled.");
		} catch (ExecutionException e) {
			throw e.getCause();
		}
	}

	/**
	 * Executes pub-sub request.
	 */
	class PubsubRequestExecutor implements Runnable {
		
		private long requestId;
		private byte[] packet;
		
		PubsubRequestExecutor(long id, byte[] data) {
			requestId = id;
			packet = data;
		}

		@Override
		public void run() {
			TLPPacketHandler.this.executePubsubRequest(requestId, packet);
		}
	}
				
	void executePubsubRequest(long requestId, byte[] packet) {
		byte[] replyPacket;
		boolean requestSuccessful = true;

		try {
			replyPacket = packetHandler.onPublicationRequest(packet);
		} catch (Throwable e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Execution of pub-sub request " + requestId + "' failed.");
			requestSuccessful = false;
			replyPacket = e.toString().getBytes();
		}

		try {
			serverChannel.sendReply(requestId, requestSuccessful,
					(replyPacket != null) ? ByteBuffer.wrap(replyPacket) : null);
		} catch (Throwable e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Sending reply on pub-sub request " + requestId + "' failed.");
		}
	}

	void clear() {
		packetItem = PacketItem.NONE;
		remainingLength = 0;
		packetType = 2;
		status = 1;
		magicBuffer.clear();
		requestIdBuffer.clear();
		timeoutBuffer.clear();
		lengthBuffer.clear();
	}
}
