package com.alvitra.sef.network.tlp;

/**
 * Types of connections.
 */
public class ConnectionType {

	/**
	 * Value of the connection type when none is chosen.
	 */
	public static final byte DEFAULT = 0;
}
