/*
 * Values that OutgoingConnectionChannel.getChannelType can report.
 */
package com.alvitra.sef.network.tlp;

public enum OutgoingConnectionChannelType {

	ASYNC,
	ASYNC_SQX,
	ASYNC_SAP
}
