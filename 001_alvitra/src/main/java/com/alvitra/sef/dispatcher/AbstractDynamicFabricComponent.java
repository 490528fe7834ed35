package com.alvitra.sef.dispatcher;

import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;

/**
 * Fabric component, which is loaded and managed dynamically.
 */
public abstract class AbstractDynamicFabricComponent extends AbstractFabricComponent
{
	/**
	 * Constructor, the parameters are passed to the AbstractFabricComponent constructor.
	 * @see AbstractFabricComponent
	 * @see ComponentModel
	 */
	public AbstractDynamicFabricComponent(
			String componentName,
			String compoInstanceName,
			ComponentModel model,
			ComponentState state)
	{
		super(componentName,compoInstanceName,model,state);
	}
	
	/**
	 * Initialize the component for business operation.
	 * Throw an exception if component fails to initialize.
	 */	
	public abstract void init() throws Exception;
	
	/**
	 * Destroys component business logic.
	 */
	public abstract void destroy() throws Exception;
}
