package com.alvitra.sef.network.tlp;

/**
 * Socket configuration defaults.
 */
public class SocketConfiguration {

	// Data received by a socket
	public int receiveBufferSize = 64 * 1024;
	// Data sent by a socket
	public int sendBufferSize = 64 * 1024;
	// Type of service/traffic class on datagram packets. In range 0-255
	public int trafficClass = 0;
	// Use Nagle's algorithm if false, otherwise do not use
	public boolean tcpNoDelay = true;
	// Send keep-alive messages during inactivity
	public transient boolean keepAlive = true;
}
