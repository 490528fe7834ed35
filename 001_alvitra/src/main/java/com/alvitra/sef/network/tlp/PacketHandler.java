/*
 * Receives packets, requests and publications; the two request callbacks return reply data.
 */
package com.alvitra.sef.network.tlp;

import com.alvitra.sef.FabricException;

import java.nio.ByteBuffer;

public interface PacketHandler {

	void onPacket(byte[] packet);
	ByteBuffer onRequest(long requestHandle, byte[] packet, long timeout) throws FabricException;
	void onPublication(byte[] message);
	byte[] onPublicationRequest(byte[] message) throws FabricException;
}
