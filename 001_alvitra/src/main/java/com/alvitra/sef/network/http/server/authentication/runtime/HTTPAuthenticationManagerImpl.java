/*
 * Per-instance front for the shared core manager: each authorize call replaces the stored
 * AuthenticationContext, and getApiKeyServiceFactory passes that context to the API key manager.
 * Before any authorize call the context is null. Credential-based authorization authenticates
 * first and only then looks up the user, wrapping any failure in ApiKeyErrorUnauthorizedException.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.RuntimeAuthenticator;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyServiceFactory;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;

import javax.servlet.http.HttpServletRequest;

public class HTTPAuthenticationManagerImpl implements HTTPAuthenticationManager {
	private HTTPAuthenticationManagerCoreImpl coreManager;
	private AuthenticationContext authenticationContext;
	
	public HTTPAuthenticationManagerImpl(HTTPAuthenticationManagerCoreImpl manager) {
		coreManager = manager;
	}

	@Override
	public HTTPAuthenticationManager authorize(MFSession session) {
		// The session owner is cast to User without authentication, so the caller must already
		// trust the session.
		authenticationContext = new AuthenticationContext((User)session.getOwner());
		return this;
	}

	@Override
	public HTTPAuthenticationManager authorize(HttpServletRequest request) {
		// Credentials are read from a request attribute; a missing attribute reaches the null
		// check in the credentials overload and is reported as unauthorized.
		HTTPCredentials credentials = (HTTPCredentials)request.getAttribute(HTTPCredentials.ATTRIBUTE);
		
		return authorize(credentials);
	}

	@Override
	public HTTPAuthenticationManager authorize(HTTPCredentials credentials) {
		if (credentials == null) {
			throw new ApiKeyErrorUnauthorizedException("Authorization failed. HTTP credentials not set.");
		}
		
		try {
			// Authentication must succeed before the user lookup runs, so a valid user name with
			// wrong credentials never sets a context.
			new RuntimeAuthenticator(coreManager.getRuntimeContext()).authenticate(credentials);
		}
		catch(Exception exception) {
			throw new ApiKeyErrorUnauthorizedException("Authorization failed.", exception);
		}
		
		try {
			User user = coreManager.getRuntimeContext().getSecurityManager().lookupUser(credentials.getUserName());
			if (user == null) {
				// A null lookup result is turned into an exception so that it is reported through
				// the same unauthorized path as lookup errors.
				throw new Exception("User does not exist.");
			}
			
			authenticationContext = new AuthenticationContext(user);
		}
		catch(Exception exception) {
			throw new ApiKeyErrorUnauthorizedException("Cannot obtain user '" + credentials.getUserName() + "' info.", exception);
		}
		
		return this;
	}

	@Override
	public HTTPAuthenticationManager authorize(User user) {
		authenticationContext = new AuthenticationContext(user);
		return this;
	}

	@Override
	public ApiKeyManager getApiKeyManager() {
		return coreManager.getApiKeyManager();
	}

	@Override
	public ApiKeyServiceFactory getApiKeyServiceFactory() {
		// Uses whichever context the most recent authorize call set on this instance.
		return coreManager.getApiKeyManager().getApiKeyServiceFactory(authenticationContext);
	}	
}
