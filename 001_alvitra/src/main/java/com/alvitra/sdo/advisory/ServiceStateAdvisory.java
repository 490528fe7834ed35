package com.alvitra.sdo.advisory;

/**
 * Advisory for the "advisory.service.notif" event class: contains
 * state notifications of a service.
 *
 */
public final class ServiceStateAdvisory extends StateAdvisory
{
	/** Advisory event name. */
	public static final String EVENT_ID = "advisory.service.notif";

	/**
	 * Creates an advisory for service notifications. 
	 */
	public ServiceStateAdvisory()
	{
		// Only the event id differs from StateAdvisory; the state fields are filled later by init.
		eventId = EVENT_ID;
	}

	/** 
	 * Clones this advisory.
	 * @return Cloned object. 
	 */
	@Override
	public ServiceStateAdvisory clone()
	{
		// Covariant override: the cast lets callers get a ServiceStateAdvisory without casting
		// themselves.
		return (ServiceStateAdvisory)super.clone();
	}
}
