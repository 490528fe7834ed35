package com.alvitra.sef.moderator;

import com.alvitra.lib.dispatcher.ConsumerState;

/**
 * The ConsumerReference interface allows exchange consumer endpoints to inspect the
 * state of the consumer it represents.
 */
public interface ConsumerReference extends EndpointReference
{

//-----------------------------------------------------------------------------
//	EntityReference Methods.
//-----------------------------------------------------------------------------

	public String getName();

//-----------------------------------------------------------------------------
//	ConsumerReference Methods.
//-----------------------------------------------------------------------------
	
	public ConsumerState getCurrentState();
	
}	// end ConsumerReference
