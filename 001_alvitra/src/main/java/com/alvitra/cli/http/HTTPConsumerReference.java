package com.alvitra.cli.http;

import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ConsumerReference;

/**
 * Reference to a consumer that allows options and properties of the consumer to be manipulated.
 * Such manipulation can in turn imply changes to the connected exchange, i.e. the producers and consumers 
 * attached to it.
 */
class HTTPConsumerReference extends HTTPEndpointReference implements ConsumerReference {

	/**
	 * Creates a consumer reference with a specified name.
	 * @param name name of the referenced entity
	 * @param channel the fabric connection used by the reference
	 */
	HTTPConsumerReference(String name, HTTPFabricConnection channel) {
		super(name, channel);
		// The lookup name is set after the super constructor returns, so invoke sends a consumer
		// lookup, not a generic entity lookup, as the first step of each call.
		this.getMethod = "lookupConsumer";
	}
	
	/**
	 * Creates a reference from a <code>FabricAddress</code>.
	 * @param address the fabric address from which a reference 
	 * should be created.
	 * @param channel the fabric connection used by the reference
	 */
	HTTPConsumerReference(FabricAddress address, HTTPFabricConnection channel) {
		super(address, channel);
		this.getMethod = "lookupConsumer";
	}
	
	/**
	 * Gets the current state of this consumer.
	 * @see com.alvitra.lib.dispatcher.ConsumerState
	 * @return the current state of this consumer
	 * @throws HTTPFabricException if the current state could not be determined for 
	 * the referenced consumer.
	 */
	@Override
	public ConsumerState getCurrentState() throws HTTPFabricException {
		Object[] parameters = new Object[0];

		// The remote call first runs the lookupConsumer step, so the state is read from the
		// consumer found under this reference's name or address.
		Object result = invoke("getCurrentState", parameters);
		
		HTTPFabricConnection.processServerAnswer(
			result, ConsumerState.class
		);
		
		return (ConsumerState) result;
	}
}
