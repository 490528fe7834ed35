package com.alvitra.cli.http;

/**
 * The different fabric connection state events that can be passed to the state event listener.
 */
public enum HTTPFabricConnectionState {
	/**
	 * Event is triggered once when a connection to the server is open
	 */
	OPENED,
	/**
	 * Event is triggered once when a connection to the server is closed
	 */
	CLOSED,
	/**
	 * Event is triggered once on losing connection with the server, for example request timeout.
	 */
	SERVER_CONNECTION_LOST,
	/**
	 * Event is triggered when HTTPClient reconnected to the server
	 */
	SERVER_CONNECTION_REPAIRED,
	/**
	 * Event is triggered if HTTPClient failed to restore connection to the server due error, e.g. authentication failure
	 */
	RECONNECT_FAILED,
	/**
	 * Event is triggered when HTTPClient starts to recover publishers/consumers after restoring connection to server
	 */
	REOPEN_START,
	/**
	 * Event is triggered if recovering publisher/consumer failed due to fabric error, e.g. addressing collision
	 */
	REOPEN_FAILED,
	/**
	 * Event is triggered if recovering publisher/consumer failed with internal error on HTTPClient side
	 */
	REOPEN_ERROR,
	/**
	 * Event is triggered when HTTPClient successfully restored publishers/consumers.
	 */
	REOPEN_END,

	/**
	 * Event is triggered when HTTPClient detects that the fabric has removed
	 * the client's open consumers and publishers on the server.
	 */
	FABRIC_CONNECTION_LOST

}
