package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.Trace;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationContext;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationException;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationProviderManager;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DelegateAuthenticator extends AbstractAuthenticator {
	private DelegateAuthenticationProviderManager manager;

	DelegateAuthenticator(DelegateAuthenticationProviderManager manager) {
		super();
		this.manager = manager;
	}

	/**
	 * Overrides the base method to obtain credentials to take authorization header and returns a token
	 */
	@Override
	protected HTTPCredentials obtainCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String authorizationHeader = request.getHeader("Authorization");

			if (authorizationHeader == null)
				throw new DelegateAuthenticationException("invalid_request", "Authorization header is missing.");

			if (authorizationHeader.isEmpty())
				throw new DelegateAuthenticationException("invalid_request", "Authorization header is empty.");

			int spacepos = authorizationHeader.indexOf(" ");
			if (spacepos == -1)
				throw new DelegateAuthenticationException("invalid_request", "Wrong authorization header, should be of type : Delegate");

			String httpAuthType = authorizationHeader.substring(0, spacepos);//Delegate
			String token = authorizationHeader.substring(spacepos + 1);//Token to Validate

			if (!httpAuthType.equalsIgnoreCase("Delegate")) {
				throw new DelegateAuthenticationException("invalid_request", "Invalid authentication type '" + httpAuthType + "' , should be 'Delegate'.");
			}

			//Checking token is valid and get context , Context should not be expired
			DelegateAuthenticationContext context = manager.getContextByToken(token);
			if (context == null || context.isExpired())
				throw new DelegateAuthenticationException("access_denied", "Token is expired or invalid");

			//binding the token to session
			HttpSession session = request.getSession(true);
			String sessionId = session.getId();
			if (!context.bindToSession(sessionId).equals(sessionId)) {
				throw new DelegateAuthenticationException("access_denied", "Delegate token is bound to another session.");
			}

			//Successfully Validated and binded to session, save the context for possible usage later
			request.setAttribute(DelegateAuthenticationContext.ATTRIBUTE, context);
            return context.getHttpCredentials();
		} catch (DelegateAuthenticationException exception) {
			Trace.logError(this, exception.getMessage());
			reply(request, response, exception);
		}
		return null;
	}

	/**
	 * Checks if the request contains a Delegate authentication
	 */
	@Override
	public boolean containsAuthentication(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		return header != null && header.trim().startsWith("Delegate");
	}

	/**
	 * Updates last access time of the token
	 */
	@Override
	protected void onAuthenticationSucceeded(HttpServletRequest request, HTTPCredentials credentials) {
		((DelegateAuthenticationContext)request.getAttribute(DelegateAuthenticationContext.ATTRIBUTE)).setLastAccessTime();
	}

	/**
	 * Overrides the base method to generate an error response.
	 **/
	@Override
	protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException exception) throws IOException {
		reply(
				request, response,
				new DelegateAuthenticationException("access_denied", "Authentication failed: " + exception.getMessage())
		);
	}

	/**
	 * Overrides the base method to generate an error response.
	 **/
	@Override
	protected void onSessionExpired(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException exception) throws IOException {
		reply(
				request, response,
				new DelegateAuthenticationException("access_denied", "Authentication failed: " + exception.getMessage())
		);
	}

	/**
	 * Replies to the user with error code and detail information
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param exception is the exception
	 * @throws IOException if fails reply
	 */
	protected void reply(HttpServletRequest request, HttpServletResponse response, DelegateAuthenticationException exception) throws IOException {
		String authreq = getAuthRequest(request, exception);
		response.setHeader("WWW-Authenticate", authreq);
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.getOutputStream().write(
				DelegateAuthenticationResponse
						.build(exception)
						.jsonResponse()
						.getBytes()
		);
		response.flushBuffer();
	}

	/**
	 * Prepares the response authentication
	 *
	 * @param request servlet request
	 * @param exception is the exception
	 * @return The authentication request info
	 */
	protected String getAuthRequest(HttpServletRequest request, DelegateAuthenticationException exception) {
		String error = DelegateAuthenticationResponse.build(exception).headerResponse();
		error = (!error.equals("") ? ", " + error : error);
		return "Delegate realm=" + '"' + realmAuthenticator.getManager().getRealmInfoForRequest(request).getRealmName() + '"' + error;
	}

}
