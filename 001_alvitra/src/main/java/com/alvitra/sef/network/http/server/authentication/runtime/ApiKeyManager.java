/*
 * Gives access to a token authenticator service and builds service factories bound to an
 * AuthenticationContext, which HTTPAuthenticationManagerImpl supplies from its last authorize
 * call.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyServiceFactory;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenAuthenticatorService;

public interface ApiKeyManager {
	ApiKeyTokenAuthenticatorService getApiKeyTokenAuthenticatorService();
	
	ApiKeyServiceFactory getApiKeyServiceFactory(AuthenticationContext authenticationContext);
}
