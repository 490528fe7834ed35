/*
 * Creates connections to a LinkAddress, optionally for a connection-type byte, within a timeout.
 * It also holds settings used by them: state handlers, the request thread pool and the channel
 * factory.
 */
package com.alvitra.sef.network.tlp;

import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.tlp.impl.ConnectionChannelFactory;

import java.util.List;

/**
 * A connection factory is used to create connections.
 */
public interface ConnectionFactory {

	/**
	 * Handlers are registered per connection-type byte, and removal names only the type.
	 */
	void addConnectionStateHandler(byte connectionType, ConnectionStateHandler connectionStateHandler);
	void removeConnectionStateHandler(byte connectionType);
	List<Byte> listConnectionStateHandlers();

	void setRequestThreadPool(ThreadPoolType poolType, int poolSize);
	void setConnectionChannelFactory(ConnectionChannelFactory connectionChannelFactory);
	
	Connection createConnection(LinkAddress address, long timeout) throws FabricException;
	
	Connection createConnection(LinkAddress address, long timeout, byte connectionType) throws FabricException;
	
	void destroy();
}
