/*
 * Static helpers over the shared fabric context, seen as a RuntimeContext: checkContext throws
 * when the runtime state is not active, and the other helpers read from or write to that context.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;

public abstract class AbstractRuntimeFactory extends AbstractFabricContextFactory
{
	protected static void checkContext()
	{
		if (!isRuntimeActive())
			throw new RuntimeException("Fabric Environment Error: Runtime Context not initialized.");
	}
	
	protected static boolean isRuntimeActive()
	{
		return RuntimeState.isActive();
	}

	public static RuntimeContext getContext()
	{
		// The cast needs the inherited context to be a RuntimeContext; any other type causes a
		// ClassCastException.
		return (RuntimeContext)context;
	}
	
	protected static void setRuntimeInitProperty(String name, Object value)
	{
		getContext().setInitProperty(name, value);
	}
}
