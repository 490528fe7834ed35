package com.alvitra.sef.network.tlp.impl;

/**
 * The type of packets which can be exchanged between exchange nodes.
 * 
 * <p>
 * Each packet starts with the magic bytes, followed by the packet type 
 * (which are defined in this class), a header and the packet message data.
 * </p>
 */
class PacketType {

	/*
	 * Internal packet types.
	 */
	/**
	 * Identifies a 'channel uid' packet - used internally for validation of a channel;
	 * not available to users.
	 */
	public static final byte CHANNEL_UID = 0;
	/**
	 * Identifies a 'channel confirmation' packet - used internally for validation of a
	 * channel; not available to users.
	 */
	public static final byte CHANNEL_CONFIRMATION = 1;
	
	/**
	 * Identifies peer-to-peer async packet.
	 */
	public static final byte PEER_TO_PEER_ASYNC = 2;
	/**
	 * Identifies peer-to-peer sync request packet.
	 */	
	public static final byte PEER_TO_PEER_SYNC_REQUEST = 3;
	/**
	 * Identifies pub-sub async packet.
	 */
	public static final byte PUB_SUB_ASYNC = 4;
	/**
	 * Identifies pub-sub sync request packet.
	 */
	public static final byte PUB_SUB_SYNC_REQUEST = 5;
	/**
	 * Identifies reply packet.
	 */
	public static final byte SYNC_REPLY = 6;

}
