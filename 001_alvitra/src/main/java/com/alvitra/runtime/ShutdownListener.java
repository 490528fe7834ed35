package com.alvitra.runtime;

/**
 * Carries out the shutdown of the node when the JVM exits or a restore asks for it.
 */
public interface ShutdownListener
{
	void onShutdown();
}
