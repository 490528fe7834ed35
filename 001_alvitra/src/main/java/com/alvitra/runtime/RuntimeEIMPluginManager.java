/*
 * Event identity plugin manager for the runtime that adds nothing beyond the superclass
 * constructor.
 */
package com.alvitra.runtime;

import com.alvitra.service.osf.eim.mf.EventIdentityPluginManager;

class RuntimeEIMPluginManager 
	extends EventIdentityPluginManager 
{

	RuntimeEIMPluginManager() 
		throws Exception 
	{
		super();
	}
			
			
}
