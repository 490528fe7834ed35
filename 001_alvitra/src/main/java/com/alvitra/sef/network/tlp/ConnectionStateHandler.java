/*
 * Callbacks for a connection's open, close and error events; the handler also supplies a
 * PacketHandler.
 */
package com.alvitra.sef.network.tlp;

import com.alvitra.sef.FabricException;

/**
 * Receives state changes of connections.
 */
public interface ConnectionStateHandler {

	void onOpen(Connection connection, boolean isOutgoing) throws FabricException;
	void onClose(Connection connection, boolean isAsync);
	void onError(Connection connection, FabricException exception);
	PacketHandler getPacketHandler();
}
