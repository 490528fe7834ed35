/*
 * Proxies a receiver on the server, reached through lookupReceiver by name or by fabric address,
 * and reads its depth and flow control mode.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.enums.FlowControlMode;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ReceiverReference;

class HTTPReceiverReference extends HTTPEventConsumerReference implements ReceiverReference
{
	HTTPReceiverReference(String name, HTTPFabricConnection connection)
	{
		super(name, connection);
		// Both constructors set the same lookup method; which argument it receives depends on
		// whether a name or an address was given.
		getMethod = "lookupReceiver";
	}

	HTTPReceiverReference(FabricAddress address, HTTPFabricConnection connection)
	{
		super(address, connection);
		getMethod = "lookupReceiver";
	}

	@Override public int getCurrentDepth() throws HTTPFabricException
	{
		Object result = invoke("getCurrentDepth", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Number.class);

		// Any Number is accepted and narrowed with intValue, so a Long answer of 5 becomes 5.
		return ((Number)result).intValue();
	}

	@Override public FlowControlMode getFlowControlMode() throws HTTPFabricException
	{
		Object result = invoke("getFlowControlMode", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, FlowControlMode.class);

		return (FlowControlMode)result;
	}

	@Override public int getMaxDepth() throws HTTPFabricException
	{
		Object result = invoke("getMaxDepth", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Number.class);

		return ((Number)result).intValue();
	}
}
