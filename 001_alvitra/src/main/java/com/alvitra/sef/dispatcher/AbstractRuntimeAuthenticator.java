/*
 * Authenticates a user through the runtime context's security manager when security is enabled,
 * and otherwise returns null without checking anything.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

import java.util.Map;

public abstract class AbstractRuntimeAuthenticator
{
	protected RuntimeContext context;


	protected AbstractRuntimeAuthenticator(RuntimeContext context)
	{
		this.context = context;
	}


	protected User authenticate(String userName, String secret, Map<String, String> attributes, AuthenticationType authType, DigestCalculator digestCalculator) throws SecurityManagerException
	{
		// A null result means security is off and no check was made; a failed check shows up as a
		// SecurityManagerException from the manager.
		if (context.isSecurityEnabled())
			return context.securityManagerImpl.authenticate(authType, userName, secret, attributes, digestCalculator);
		else
			return null;
	}
}
