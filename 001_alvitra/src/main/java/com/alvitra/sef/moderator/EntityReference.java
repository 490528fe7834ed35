package com.alvitra.sef.moderator;

import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

/**
 * The EntityReference interface is the base of the entity references in this package.
 */
public interface EntityReference extends NamedObject, Comparable<NamedObject>
{
	/**
	 * Tells which kind of endpoint this reference is, so it can be cast to the matching
	 * sub-interface.
	 */
	public ExchangeRole getExchangeRole();
	public FabricAddress getComponentAddress();
	/**
	 * Visibility scope of the entity; the same EventScope filters the getters in
	 * ComponentReference and Moderator.
	 */
	public EventScope getEventScope();
	
}	// end EntityReference
