package com.alvitra.cli.http;

import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.DirectConsumerReference;

/**
 * Reference to a direct consumer that allows options and properties 
 * of the consumer to be manipulated.
 * 
 */
class HTTPDirectConsumerReference extends HTTPEventConsumerReference 
	implements DirectConsumerReference 
{
	/**
	 * Creates a direct consumer reference with a specified name.
	 * @param name name of the referenced entity
	 * @param channel the fabric connection used by the reference
	 */
	HTTPDirectConsumerReference(String name, HTTPFabricConnection channel) {
		super(name, channel);
		
		// This overrides the lookup set by the parent constructor, so every call resolves the
		// entity as a direct consumer.
		this.getMethod = "lookupDirectConsumer";
	}
	
	/**
	 * Creates a direct consumer reference from a 
	 * <code>FabricAddress</code>.
	 * @param address the fabric address from which a reference 
	 * should be created.
	 * @param channel the fabric connection used by the reference
	 */
	HTTPDirectConsumerReference(FabricAddress address, HTTPFabricConnection channel) {
		super(address, channel);
		
		// The same override as the name-based constructor; both constructors must set it, or
		// address-based references would fall back to the parent lookup.
		this.getMethod = "lookupDirectConsumer";
	}
}
