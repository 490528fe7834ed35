package com.alvitra.sef.network.http.server.authentication.runtime.model;

/**
 * How an application's api keys are tied to a client; the constant names say which of user agent
 * or session, and whether at authentication or at first token use.
 */
public enum ApiKeySecurityBinding {
	/**
	 * Bind api key to the user agent on authentication.
	 */
	USER_AGENT_ON_AUTHENTICATION,
	/**
	 * Bind api key to the user agent on first token use.
	 */
	USER_AGENT_ON_FIRST_TOKEN_USE,
	/**
	 * Bind api key to the session on authentication.
	 */
	SESSION_ON_AUTHENTICATION,
	/**
	 * Bind api key to the session on first token use.
	 */
	SESSION_ON_FIRST_TOKEN_USE,
}
