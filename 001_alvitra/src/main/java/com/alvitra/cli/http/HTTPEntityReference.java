package com.alvitra.cli.http;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.ExchangeRole;

/**
 * Reference to an arbitrary entity, i.e. an exchange, producer, consumer 
 * or domain constraint on a fabric, using a specified name or address.
 * Entity references allow the configuration and properties of the entity to be manipulated.
 */
class HTTPEntityReference extends HTTPReference
	implements EntityReference 
{
	/**
	 * Creates an entity reference instance that references the fabric entity that has the given name.
	 * @param name name of the fabric entity that is referenced
	 * @param connection the fabric connection used by the reference
	 */
	HTTPEntityReference(String name, HTTPFabricConnection connection) 
	{
		// The name alone identifies the entity; the subclass still has to set the lookup name used
		// in remote calls.
		super(name, connection);
	}

	/**
	 * Creates an entity reference instance that references the fabric entity that has the given address.
	 * @param address address of the fabric entity that is referenced
	 * @param connection the fabric connection used by the reference
	 */
	HTTPEntityReference(FabricAddress address, HTTPFabricConnection connection) 
	{
		super(address, connection);
	}

	/**
	 * Gets the <code>ExchangeRole</code> of this entity.
	 * @see com.alvitra.sef.moderator.ExchangeRole
	 * @return the exchange role of this entity
	 * @throws HTTPFabricException if the exchange role could not be obtained.
	 */
	@Override
	public ExchangeRole getExchangeRole() 
		throws HTTPFabricException 
	{
		Object[] parameters = new Object[0];
		
		// The role is read from the server on each call and is not cached, so repeated calls cost
		// one round trip each.
		Object result = invoke("getExchangeRole", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, ExchangeRole.class
		);
		
		return (ExchangeRole) result;
	}

	/**
	 * If this is a chained consumer or producer, this will be the 
	 * 	root exchange address. Otherwise this will be its own 
	 * address.
	 * @return the fabric address of the root exchange of this 
	 * exchange
	 * @throws HTTPFabricException if the remote call failed
	 */
	@Override
	public FabricAddress getComponentAddress() 
		throws HTTPFabricException 
	{
		Object[] parameters = new Object[0];

		// For a chained consumer or producer this is the root exchange's address; otherwise it
		// equals the entity's own address.
		Object result = invoke("getComponentAddress", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, FabricAddress.class
		);
		
		return (FabricAddress) result;	}
	
	/**
	 * Gets the <code>EventScope</code> representing the subject of 
	 * the consumed events by all consumer endpoints of the fabric 
	 * participant.
	 * @return the event scope, i.e. the subject of the subscription
	 * @throws HTTPFabricException if the remote call failed
	 */
	@Override
	public EventScope getEventScope() 
		throws HTTPFabricException 
	{
		Object[] parameters = new Object[0];

		// The scope covers all consumer endpoints of the participant, not one consumer.
		Object result = invoke("getEventScope", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, EventScope.class
		);
		
		return (EventScope) result;
	}
}
