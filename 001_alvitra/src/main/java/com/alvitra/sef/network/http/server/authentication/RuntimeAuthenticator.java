package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractRuntimeAuthenticator;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

/**
 * Entry point for the acceptors runtime authenticator.  Defers to the
 * 	runtime to verify the user.
 */
public class RuntimeAuthenticator extends AbstractRuntimeAuthenticator
{
    public static final String ATTRIBUTE = RuntimeAuthenticator.class.getName();
    
	/**
	 * Construct the new runtime authenticator.
	 */
	public RuntimeAuthenticator( RuntimeContext context )
	{
		super( context );
	}

	/**
	 * Authenticates the user against the runtime.
	 */
	public User authenticate( HTTPCredentials credentials )
	throws Authenticator.AuthenticationFailedException
	{
		try
		{
			// Authentication always uses the DIGEST type, with the calculator carried by the
			// credentials.
			User user = super.authenticate(credentials.getUserName(), credentials.getCredentials(), credentials.getKeys(), AuthenticationType.DIGEST, credentials.getDigestCalculator());
			// When the credentials came without a user name, the name is taken from the
			// authenticated user so that later steps see one.
			if(user != null && credentials.getUserName() == null) {
				credentials.setUserName(user.getName().toString());
			}
			return user;
		} catch ( SecurityManagerException e )
		{
			// Security manager failures are reported with state "7001". Realm rejections use
			// "7002".
			throw new Authenticator.AuthenticationFailedException(e.getMessage(), "7001" );
		}
	}
}
