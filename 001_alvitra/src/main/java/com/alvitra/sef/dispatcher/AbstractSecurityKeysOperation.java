package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.keys.SSSecurityKeyStore;
import com.alvitra.slex.lang.OperationTag;

/**
 * This class provides functions for the individual SEF operations of the security
 * keys lexicon.
 *
 */
abstract public class AbstractSecurityKeysOperation extends AbstractOperation<RuntimeContext>
{
	//==========================================================================
	// INTERNAL METHODS
	//==========================================================================
	
	@Override
	protected void  createDSLSyntax(String operationName)
	{
		super.createDSLSyntax(operationName);
		// Both tags are added on top of the base syntax so the operation is listed under security
		// and security keys.
		syntax.addTag(OperationTag.security);
		syntax.addTag(OperationTag.security_keys);
	}
	
	protected SSSecurityKeyStore  getSecurityKeyStore()
	{
		// Assumes the callable is an AbstractRuntimeContext; any other runtime context fails with
		// ClassCastException.
		return (((AbstractRuntimeContext)callable).ssSecurityKeyStore);
	}
}
