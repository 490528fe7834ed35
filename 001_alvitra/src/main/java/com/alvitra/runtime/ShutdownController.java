package com.alvitra.runtime;

/**
 * User logic set on the Runtime Context and run when the runtime is unloaded, before the
 * repository is closed.
 */
public interface ShutdownController
{
	void shutdown();
}
