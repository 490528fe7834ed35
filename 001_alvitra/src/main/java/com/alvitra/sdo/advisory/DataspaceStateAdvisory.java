package com.alvitra.sdo.advisory;

/**
 * Advisory for Dataspace specific state notifications.
 *
 */
public final class DataspaceStateAdvisory extends StateAdvisory
{
	/**
	 * Constants defining the Advisory Event ID.
	 */
	public final static String EVENT_ID = "advisory.ds.notif";


	public DataspaceStateAdvisory()
	{
        super();
        // Replaces any ID set by the StateAdvisory constructor.
        this.eventId = EVENT_ID;
    }

} // end DataspaceStateAdvisory
