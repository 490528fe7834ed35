/*
 * Values that IncomingConnectionChannel.getChannelType can report.
 */
package com.alvitra.sef.network.tlp;

public enum IncomingConnectionChannelType {

	RELIABLE,
	GUARANTEED,
	GUARANTEED_UNORDERED
}
