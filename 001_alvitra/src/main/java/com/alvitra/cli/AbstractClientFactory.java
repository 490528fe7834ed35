package com.alvitra.cli;

import com.alvitra.repository.types.AbstractSemanticFactory;

/**
 * The abstract client factory class for all factories that derive from
 * AbstractSemanticFactory.
 */
public abstract class AbstractClientFactory extends AbstractSemanticFactory
{
	/**
	 * Checks the overall state of the system and throws an exception if it
	 * detects an environment error.
	 * 
	 * @throws ClientContextRuntimeException
	 */
	protected static void checkContext()
	{
		// ClientState is set by the ClientContext constructor and cleared on shutdown.
		if (!ClientState.isActive()) {
			throw new ClientContextRuntimeException("Fabric Environment Error: Client Context not initialized.");
		}
	}
	
	/**
	 * @return whether we are currently in Client Context or not.
	 */
	protected static boolean isClientActive()
	{
		// Checks only the static flag; no Client Context instance is created.
		return ClientState.isActive();
	}
}
