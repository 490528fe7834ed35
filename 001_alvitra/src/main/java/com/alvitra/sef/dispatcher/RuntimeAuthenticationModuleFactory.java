/*
 * Authentication module factory for the runtime that hands each activated module to the
 * SecurityManagerImpl given at construction.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.security.AuthenticationModule;
import com.alvitra.sef.security.AuthenticationModuleFactory;

class RuntimeAuthenticationModuleFactory extends AuthenticationModuleFactory
{
	private SecurityManagerImpl securityManagerImpl;
	
	//============================================================================
	RuntimeAuthenticationModuleFactory(SecurityManagerImpl securityManagerImpl)
	{
		super(true);
		this.securityManagerImpl = securityManagerImpl;
	}
	
    //============================================================================
	@Override
	protected void onModuleActivation(com.alvitra.sef.mf.admin.module.Module module)    
	{
		// Casts without a check, so an activated module that is not an AuthenticationModule throws
		// ClassCastException here.
		securityManagerImpl.setAuthenticationModule((AuthenticationModule)module);
	}	
}
