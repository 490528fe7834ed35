/*
 * Fluent entry point to API key services: each authorize overload sets the acting user from a
 * session, a request, credentials or a User and returns the manager, after which
 * getApiKeyServiceFactory yields a factory for that user.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyServiceFactory;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;

import javax.servlet.http.HttpServletRequest;

public interface HTTPAuthenticationManager {
	HTTPAuthenticationManager authorize(MFSession session);
	
	HTTPAuthenticationManager authorize(HttpServletRequest request);
	
	HTTPAuthenticationManager authorize(HTTPCredentials credentials);
	
	HTTPAuthenticationManager authorize(User user);
	
	ApiKeyManager getApiKeyManager();
	
	ApiKeyServiceFactory getApiKeyServiceFactory();
}
