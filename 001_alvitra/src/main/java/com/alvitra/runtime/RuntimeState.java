package com.alvitra.runtime;

import com.alvitra.Trace;

/**
 * Holds whether a Runtime Context is currently active in this JVM.
 */
public class RuntimeState
{
	private static volatile boolean inRuntime = false;

	protected static void setState(boolean inRuntime)
	{
		RuntimeState.inRuntime = inRuntime;

		Trace.logDebug(RuntimeState.class, "Runtime Active State changed to: " + RuntimeState.inRuntime);
	}

	public static boolean isActive()
	{
		return inRuntime;
	}
}
