package com.alvitra.runtime;

/**
 * JVM shutdown hook of the Runtime Context: on exit it runs the context's shutdown logic, whose
 * listener unloads the runtime and with it calls the shutdown controller.
 */
class ShutdownHandler extends Thread
{
	private final RuntimeContext context;

	ShutdownHandler(RuntimeContext context)
	{
		super("FSYS:Shutdown.Handler:Runtime");

		this.context = context;
	}

	@Override
	public void run()
	{
		context.shutdownOnExit();
	}
}
