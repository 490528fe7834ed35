package com.alvitra.sef.moderator;

/**
 * The ExchangeRole class enumerates all the different roles that an exchange component
 * can play as one of its endpoints.
 */
public enum ExchangeRole
{

	/**
	 * Each role maps to one reference interface, e.g. ASYNC_CONSUMER to AsyncConsumerReference.
	 */
	COMPONENT,

	DIRECT_CONSUMER,
	
	ASYNC_CONSUMER,
	
	REQUEST_CONSUMER,
	
	RECEIVER,
	
	EVENT_CACHE,
	
	DOMAIN_CONSTRAINT,
	
	RANGE_CONSTRAINT,
	
	REPLICATION_SOURCE,
	
	REPLICATION_TARGET,
	
	ACCESSOR,
	
	ACCESSOR_SESSION;
		
//-----------------------------------------------------------------------------
//	toString: Returns the string representation of the ExchangeRole.
//-----------------------------------------------------------------------------
	public String toString()
	{
		// Every constant needs a case. One added without a case reaches the default branch and
		// throws at toString().
		switch (this)
		{
			case COMPONENT: return "Component";
			case DIRECT_CONSUMER: return "Direct Consumer";
			case ASYNC_CONSUMER: return "Async Consumer";
			case REQUEST_CONSUMER: return "Request Consumer";
			case RECEIVER: return "Receiver";
			case EVENT_CACHE: return "Event Cache";
			// The constraint labels are short, "Domain" and "Range", without the word Constraint.
			case DOMAIN_CONSTRAINT: return "Domain";
			case RANGE_CONSTRAINT: return "Range";
			case REPLICATION_SOURCE: return "Replication Source";
			case REPLICATION_TARGET: return "Replication Target";
			case ACCESSOR: return "Accessor";
			case ACCESSOR_SESSION: return "Accessor Session";
			default: throw new RuntimeException("Invalid ExchangeRole!");
		}
	}

}	// end ExchangeRole
