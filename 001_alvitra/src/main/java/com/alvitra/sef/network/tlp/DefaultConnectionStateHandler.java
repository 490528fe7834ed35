/*
 * Logs each connection event through Trace. It returns a packet handler fixed at construction,
 * which may be null.
 */
package com.alvitra.sef.network.tlp;

import com.alvitra.Trace;
import com.alvitra.sef.FabricException;

public class DefaultConnectionStateHandler implements ConnectionStateHandler {

	private PacketHandler packetHandler;
	
	public DefaultConnectionStateHandler() {
		// With no packet handler given, getPacketHandler returns null.
		this(null);
	}
	
	public DefaultConnectionStateHandler(PacketHandler packetHandler) {
		this.packetHandler = packetHandler;
	}
	
	@Override
	public void onOpen(Connection connection, boolean isOutgoing) throws FabricException {
		// isOutgoing only picks the word in the log line.
		String message = isOutgoing ? "Outgoing" : "Incoming";
		Trace.logDebug(this, message + " connection '" + connection.toString() + "' opened.");
	}

	@Override
	public void onClose(Connection connection, boolean isAsync) {
		Trace.logDebug(this, "Connection '" + connection.toString() + "' closed.");
	}

	@Override
	public void onError(Connection connection, FabricException exception) {
		// The exception is logged before the error line that names the connection, both via the
		// connection's toString.
		Trace.logException(this, exception, true);
		Trace.logError(this, "Error in connection '" + connection.toString() + "'.");
	}

	@Override
	public PacketHandler getPacketHandler() {
		return packetHandler;
	}
}
