package com.alvitra.cli;

import com.alvitra.Trace;

/**
 * Holds whether a Client Context is currently active.
 */
public class ClientState
{
	/**
	 * A plain static field with no synchronization; updates made on other threads may not be seen.
	 */
	private static boolean inClient = false;

	protected static void setState(boolean inClient)
	{
		ClientState.inClient = inClient;

		Trace.logDebug(ClientState.class, "Client Active State changed to: " + ClientState.inClient);
	}
	
	public static boolean isActive()
	{
		return inClient;
	}
}
