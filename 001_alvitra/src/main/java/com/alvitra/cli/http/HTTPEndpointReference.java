package com.alvitra.cli.http;

import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.EndpointReference;

/**
 * Reference to an end point within a fabric that represents a producer or consumer and 
 * allows aspects of the fabric endpoint to be manipulated.
 */
abstract class HTTPEndpointReference extends HTTPEntityReference
	implements EndpointReference
{
	/**
	 * Creates an end point reference with a specified name. 
	 * @param name name of the reference
	 * @param connection the fabric connection used by the reference
	 */
	HTTPEndpointReference(String name, HTTPFabricConnection connection) {
		super(name, connection);
	}
	
	/**
	 * Creates an end point reference from the given 
	 * <code>FabricAddress</code>.
	 * @param address the address of the endpoint for reference.
	 * @param connection the fabric connection used by the reference
	 */
	HTTPEndpointReference(FabricAddress address, HTTPFabricConnection connection) {
		super(address, connection);
	}
	

	/**
	 * Gets the fabric address of the actual endpoint.
	 * @return the fabric address of the endpoint
	 * @throws HTTPFabricException if the remote call failed
	 */
	@Override
	public FabricAddress getAddress() 
		throws HTTPFabricException 
	{
		Object[] parameters = new Object[0];

		// The remote call first runs the lookup set by the subclass, so the address returned is
		// that of the resolved endpoint.
		Object result = invoke("getAddress", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, FabricAddress.class
		);
		
		return (FabricAddress)result;
	}
}
