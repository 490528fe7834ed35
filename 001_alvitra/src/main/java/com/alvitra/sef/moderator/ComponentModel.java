package com.alvitra.sef.moderator;

/**
 * The ComponentModel enum defines the different models a Component can have.
 */
public enum ComponentModel
{
	RUNTIME,
	LOCAL_CLIENT,
	REMOTE_CLIENT,
	SERVICE,
	DATASPACE,
	FACTORY_CONNECTION,
	UNDEFINED;
	
//-----------------------------------------------------------------------------
//	toString: Returns the string representation of a ComponentModel.
//-----------------------------------------------------------------------------
	public String toString()
	{
		// Each constant needs its own case. A constant added without one falls to the default
		// branch and makes toString() throw.
		switch (this)
		{
			// Display labels for the constants; name() still returns the constant identifier, e.g.
			// LOCAL_CLIENT rather than "Local Client".
			case RUNTIME: return "Runtime";
			case LOCAL_CLIENT: return "Local Client";
			case REMOTE_CLIENT: return "Remote Client";
			case SERVICE: return "Service";
			case DATASPACE: return "Dataspace";
			case FACTORY_CONNECTION: return "Factory Connection";
			case UNDEFINED: return "Undefined";
			default: throw new RuntimeException("Invalid ProducerType!");
		}
	}
	
}	// end ComponentModel
