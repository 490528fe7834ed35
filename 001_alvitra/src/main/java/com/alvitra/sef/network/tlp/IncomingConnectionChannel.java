/*
 * Receiving-side channel with a channel type, reader buffer size and socket settings.
 */
package com.alvitra.sef.network.tlp;

public interface IncomingConnectionChannel extends ConnectionChannel {

	IncomingConnectionChannelType getChannelType();
	
	int getReaderBufferSize();
	
	void setReaderBufferSize(int readerBufferSize);
	
	SocketConfiguration getSocketConfiguration();
}
