/*
 * Builds and checks the byte framing of the TLP wire protocol. Every packet starts with the four
 * magic bytes and a one-byte packet type, written in ByteBuffer's default big-endian order. Most
 * types then add header fields and a body-length int before the body. The channel UID packet
 * instead carries a UUID and a connection type. The builders that take an int length return the
 * header only, positioned for the caller to write the body and flip. The byte[] and ByteBuffer
 * overloads copy the body and flip the buffer themselves.
 */
package com.alvitra.sef.network.tlp.impl;

import java.nio.ByteBuffer;
import java.util.UUID;

class PacketUtils {
	
	static final byte[] MAGIC = new byte[] {(byte) 0x9E, (byte) 0xE5, (byte) 0xE2, (byte) 0xEC};
	static final byte NOK = (byte) 0x00;
	static final byte OK = (byte) 0x01;
	/**
	 * A one-byte marker that normalizeReply turns into null.
	 */
	static final byte[] NULL_REPLY = new byte[]{(byte)-1};

	static final int MAGIC_SIZE = MAGIC.length;
	static final int TYPE_SIZE = 1;
	static final int REQUEST_ID_SIZE = Long.BYTES;
	static final int TIMEOUT_SIZE = Long.BYTES;
	static final int STATUS_SIZE = 1;
	static final int NUMBER_SIZE = Long.BYTES;
	static final int BODY_LENGTH_SIZE = Integer.BYTES;

	/**
	 * 4 + 1 + 16 + 1 = 22 bytes: the UUID as two longs, followed by the connection type.
	 */
	static final int SOCKET_UID_SIZE = MAGIC_SIZE + TYPE_SIZE + 2 * Long.BYTES + 1; // +1 for the connection type
	static final int CHANNEL_CONFIRMATION_SIZE = MAGIC_SIZE + TYPE_SIZE;

	/**
	 * 4 + 1 + 4 = 9 bytes.
	 */
	static final int ASYNC_HEADER_SIZE = MAGIC_SIZE + TYPE_SIZE + BODY_LENGTH_SIZE;
	/**
	 * 4 + 1 + 8 + 8 + 4 = 25 bytes: request id and timeout come before the body length.
	 */
	static final int PEER_TO_PEER_SYNC_REQUEST_HEADER_SIZE = MAGIC_SIZE + TYPE_SIZE + REQUEST_ID_SIZE + TIMEOUT_SIZE + BODY_LENGTH_SIZE;	
	/**
	 * 4 + 1 + 8 + 4 = 17 bytes, with no timeout field.
	 */
	static final int PUB_SUB_SYNC_REQUEST_HEADER_SIZE = MAGIC_SIZE + TYPE_SIZE + REQUEST_ID_SIZE + BODY_LENGTH_SIZE;
	/**
	 * 4 + 1 + 8 + 1 + 4 = 18 bytes, including the status byte.
	 */
	static final int SYNC_REPLY_HEADER_SIZE = MAGIC_SIZE + TYPE_SIZE + REQUEST_ID_SIZE + STATUS_SIZE + BODY_LENGTH_SIZE;

	static ByteBuffer createPacketChannelUid(UUID uid, byte connectionType) {
		// Returned unflipped with its position at 22.
		ByteBuffer result = ByteBuffer.allocate(SOCKET_UID_SIZE);
		result.put(MAGIC)
		.put(PacketType.CHANNEL_UID)
		.putLong(uid.getMostSignificantBits())
		.putLong(uid.getLeastSignificantBits())
		.put(connectionType);
		return result;
	}

	static ByteBuffer createAsyncPacket(byte type, byte[] packet) {
		return createAsyncPacket(type, packet.length).put(packet).flip();
	}

	static ByteBuffer createAsyncPacket(byte type, ByteBuffer packet) {
		// A buffer with 10 bytes written (position 10) is flipped to limit 10, giving a 19-byte
		// packet. A buffer at position 0 is taken as already flipped, so its whole limit becomes
		// the body.
		if (packet.position() > 0)
			packet.flip();
		return createAsyncPacket(type, packet.limit()).put(packet).flip();
	}

	static ByteBuffer createAsyncPacket(byte type, int packetLength) {
		// Position is 9 on return, just after the header.
		ByteBuffer result = ByteBuffer.allocate(ASYNC_HEADER_SIZE + packetLength);
		result.put(MAGIC).
		put(type).
		putInt(packetLength);
		return result;
	}

	static ByteBuffer createPeerToPeerSyncPacket(long requestId, long timeout, byte[] packet) {
		// For example, a 3-byte body gives a 28-byte buffer flipped to limit 28.
		return createPeerToPeerSyncPacket(requestId, timeout, packet.length).put(packet).flip();
	}

	static ByteBuffer createPeerToPeerSyncPacket(long requestId, long timeout, int packetLength) {
		ByteBuffer result = ByteBuffer.allocate(PEER_TO_PEER_SYNC_REQUEST_HEADER_SIZE + packetLength);
		result.put(MAGIC).
		put(PacketType.PEER_TO_PEER_SYNC_REQUEST).
		putLong(requestId).
		putLong(timeout).
		putInt(packetLength);
		return result;
	}

	static ByteBuffer createPubSubSyncPacket(long requestId, byte[] packet) {
		return createPubSubSyncPacket(requestId, packet.length).put(packet).flip();
	}

	static ByteBuffer createPubSubSyncPacket(long requestId, int packetLength) {
		ByteBuffer result = ByteBuffer.allocate(PUB_SUB_SYNC_REQUEST_HEADER_SIZE + packetLength);
		result.put(MAGIC).
		put(PacketType.PUB_SUB_SYNC_REQUEST).
		putLong(requestId).
		putInt(packetLength);
		return result;
	}

	static ByteBuffer createSyncReplyPacket(long requestId, boolean status, byte[] packet) {
		return createSyncReplyPacket(requestId, status, packet.length).put(packet).flip();
	}

	static ByteBuffer createSyncReplyPacket(long requestId, boolean status, ByteBuffer packet) {
		if (packet.position() > 0)
			packet.flip();
		return createSyncReplyPacket(requestId, status, packet.limit()).put(packet).flip();
	}

	static ByteBuffer createSyncReplyPacket(long requestId, boolean status, int packetLength) {
		ByteBuffer result = ByteBuffer.allocate(SYNC_REPLY_HEADER_SIZE + packetLength);
		result.put(MAGIC).
		put(PacketType.SYNC_REPLY).
		putLong(requestId).
		put(status ? OK : NOK).
		putInt(packetLength);
		return result;
	}
	
	/**
	 * 4 + 1 + 8 + 4 = 17 bytes: the event number sits between the type and the body length.
	 */
	static final int PACKET_SQX_ASYNC_HEADER_SIZE = MAGIC_SIZE + TYPE_SIZE + NUMBER_SIZE + BODY_LENGTH_SIZE;

	static ByteBuffer createPacket(long eventNumber, byte[] packet) {
		ByteBuffer result = ByteBuffer.allocate(PACKET_SQX_ASYNC_HEADER_SIZE + packet.length);

		// Uses the PEER_TO_PEER_ASYNC type but adds an event number, so the layout differs from
		// createAsyncPacket's. The buffer is returned flipped.
		result.put(MAGIC)
		.put(PacketType.PEER_TO_PEER_ASYNC)
		.putLong(eventNumber)
		.putInt(packet.length)
		.put(packet)
		.flip();

		return result;
	}

	static boolean isMagic(byte[] data) {
		// Needs at least four bytes, otherwise it throws ArrayIndexOutOfBoundsException.
		return
				data[0] == MAGIC[0] &&
				data[1] == MAGIC[1] &&
				data[2] == MAGIC[2] &&
				data[3] == MAGIC[3];
	}
	
	static boolean isMagic(ByteBuffer buffer) {
		// Reads from the current position. Short-circuiting stops at the first mismatch, so the
		// position advances by 1 to 4 bytes, and with fewer than 4 remaining it can throw
		// BufferUnderflowException.
		return
		 		buffer.get() == MAGIC[0] &&
		 		buffer.get() == MAGIC[1] &&
		 		buffer.get() == MAGIC[2] &&
		 		buffer.get() == MAGIC[3];
	}
	
	static byte[] normalizeReply(byte[] reply) {
		// {-1} becomes null, so a real one-byte reply of -1 also reads as null. {-1, 0} is
		// returned unchanged.
		return ((reply.length == 1 && reply[0] == NULL_REPLY[0]) ? null : reply);
	}

}
