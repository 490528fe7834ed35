/*
 * Proxies a request consumer reached through lookupRequestConsumer by node name or by fabric
 * address, adding no methods of its own.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.RequestConsumerReference;

class HTTPRequestConsumerReference extends HTTPConsumerReference implements RequestConsumerReference
{
	HTTPRequestConsumerReference(String nodeName, HTTPFabricConnection connection)
	{
		super(nodeName, connection);
		getMethod = "lookupRequestConsumer";
	}

	HTTPRequestConsumerReference(FabricAddress address, HTTPFabricConnection connection)
	{
		super(address, connection);
		getMethod = "lookupRequestConsumer";
	}
}
