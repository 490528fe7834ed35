/*
 * Sending-side channel with a type, flush delay, writer buffer size, streaming threshold and
 * socket settings. Of its setters, only setWriterBufferSize declares FabricException.
 */
package com.alvitra.sef.network.tlp;

import com.alvitra.sef.FabricException;

public interface OutgoingConnectionChannel extends ConnectionChannel {

	OutgoingConnectionChannelType getChannelType();
	
	int getWriterFlushDelay();
	
	void setWriterFlushDelay(int flushDelay);
	
	int getWriterBufferSize();
	
	void setWriterBufferSize(int writeBufferSize) throws FabricException;
	
	int getStreamingThreshold();
	
	void setStreamingThreshold(int streamingThreshold);
	
	SocketConfiguration getSocketConfiguration();
}
