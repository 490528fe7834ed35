package com.alvitra.sef.moderator;

import com.alvitra.sef.exchange.FabricAddress;

/**
 * The EndpointReference interface gives the fabric address of an endpoint.
 */
public interface EndpointReference extends EntityReference
{
	/**
	 * Address of this endpoint itself; getComponentAddress() gives the owning component's address.
	 */
	public FabricAddress getAddress();
}	// end EndpointReference
