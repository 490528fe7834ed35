/*
 * Authenticates requests for shared resources under the path /dropbox/share/{name}/{id}.
 * authenticate resolves the resource from the path; a PUBLIC resource is handed to the wrapped
 * common authenticator, and any other resource goes through the base authenticator, using
 * credentials that obtainCredentials builds from the resource's username. A missing path part or a
 * resource that is not found gives a 406 JSON error, and an expired resource gives a 403. The
 * static path helpers are also used by containsAuthentication and getTokenIfAuthenticated.
 */
package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources.DropBoxSharedResource;
import com.alvitra.sef.security.ApiKeyTokenDigestCalculator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DropBoxResourceAuthenticator extends AbstractAuthenticator {
	/**
	 * Authenticator used in place of this one for resources shared with method PUBLIC.
	 */
	private AbstractAuthenticator commonAuthenticator;

	public static class DropBoxResourceAuthenticatorState {
		public static final String RESOURCE_ID_MISSING = "8001";
		public static final String DROPBOX_NAME_MISSING = "8002";
		public static final String DROPBOX_NOT_FOUND = "8003";
		public static final String RESOURCE_NOT_FOUND = "8004";
		public static final String ACCESS_DENIED = "8005";
		public static final String RESOURCE_EXPIRED = "8006";
	}

	public DropBoxResourceAuthenticator(AbstractAuthenticator commonAuthenticator) {
		this.commonAuthenticator = commonAuthenticator;
	}

	/**
	 * Runs authentication for this servlet request
	 *
	 * @param request request
	 * @return {@code Authentication}
	 */
	@Override
	public Authentication authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			DropBoxSharedResource dropBoxSharedResource = getDropBoxSharedResource(request);
			// The resource is resolved here and again in obtainCredentials, so a missing or
			// expired resource is reported before either authenticator runs.
			if(dropBoxSharedResource.getShareMethod() == DropBoxSharedResource.ShareMethod.PUBLIC) {
				return commonAuthenticator.authenticate(request, response);
			} else
				return super.authenticate(request, response);
		} catch (AuthenticationFailedException | UnauthorizedException exception) {
			Trace.logError(this, exception.getMessage());
			onAuthenticationFailed(request, response, exception);
		} catch (AccessDeniedException exception) {
			Trace.logError(this, exception.getMessage());
			onAccessDenied(request, response, exception);
		}
		// Reached only after an error response has already been written.
		return Authentication.FAILED;
	}

	@Override
	protected HTTPCredentials obtainCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			DropBoxSharedResource dropBoxSharedResource = getDropBoxSharedResource(request);
			HTTPCredentials credentials = new HTTPCredentials();
			credentials.setUserName(dropBoxSharedResource.getUsername());
			// Username and credentials get the same value, and the calculator below ignores its
			// arguments and returns that value too.
			credentials.setCredentials(dropBoxSharedResource.getUsername());
			credentials.setDigestCalculator((s, user, map) -> {
				return dropBoxSharedResource.getUsername();
			});
			return credentials;
		} catch (AuthenticationFailedException | UnauthorizedException exception) {
			Trace.logError(this, exception.getMessage());
			onAuthenticationFailed(request, response, exception);
		} catch (AccessDeniedException exception) {
			Trace.logError(this, exception.getMessage());
			onAccessDenied(request, response, exception);
		}
		return null;
	}

	private DropBoxSharedResource getDropBoxSharedResource(HttpServletRequest request) throws UnauthorizedException, AuthenticationFailedException, AccessDeniedException {
		String dropBoxName = getDropBoxName(request);
		if (dropBoxName == null) {
			// A missing name or ID comes from getDropBoxName or getResourceId rejecting the path,
			// and it ends in a 406 through onAuthenticationFailed.
			throw new UnauthorizedException("Missing DropBox name or invalid request", DropBoxResourceAuthenticatorState.RESOURCE_ID_MISSING);
		}
		String resourceId = getResourceId(request);
		if(resourceId == null) {
			throw new UnauthorizedException("Missing token or invalid request", DropBoxResourceAuthenticatorState.RESOURCE_ID_MISSING);
		}

		//Looking up the DropBox by its name
		DropBox dropBox = RuntimeContext.getInstance().getDropBoxManagerRemote().lookupDropBox(dropBoxName);
		if (dropBox == null)
			throw new AuthenticationFailedException("DropBox with specified name not found", DropBoxResourceAuthenticatorState.RESOURCE_ID_MISSING);

		DropBoxSharedResource dropBoxSharedResource = dropBox.getSharedResources().getResourceById(resourceId);
		if (dropBoxSharedResource == null)
			throw new AuthenticationFailedException("DropBox resource with specified ID not found", DropBoxResourceAuthenticatorState.RESOURCE_ID_MISSING);

		// Expiry is checked last, so only an existing resource can cause the 403 access-denied
		// reply.
		if (dropBoxSharedResource.isExpired()) {
			throw new AccessDeniedException("This resource has expired", DropBoxResourceAuthenticatorState.RESOURCE_EXPIRED);
		}

		return dropBoxSharedResource;
	}

	@Override
	protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException exception) throws IOException {
		// The cast selects the AuthenticationException overload below; without it this call would
		// resolve to itself and recurse without end.
		onAuthenticationFailed(request, response, (AuthenticationException) exception);
	}

	@Override
	protected void onSessionExpired(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException exception) throws IOException {
		// The state of the incoming exception is replaced by "8007" before the 406 reply is
		// written.
		onAuthenticationFailed(request, response, new AuthenticationFailedException(exception.getMessage(), "8007"));
	}

	protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException {
		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
		response.getWriter().println(jsonError(HttpServletResponse.SC_NOT_ACCEPTABLE, exception));
	}

	protected void onAccessDenied(HttpServletRequest request, HttpServletResponse response, AccessDeniedException exception) throws IOException {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.getWriter().println(jsonError(HttpServletResponse.SC_FORBIDDEN, exception));
	}

	private String escapeStringForJson(String str) {
		if(str==null) return null;

		// Only double quotes are escaped; a null message stays null and is printed as the text
		// null.
		return str.replace("\"", "\\\"");
	}

	public static String getDropBoxName(HttpServletRequest request){
		String path = request.getPathInfo();
		// The prefix test is case-insensitive, but the name is cut from the original path, so
		// /DropBox/share/Box1/abc gives Box1.
		if (path == null || !path.toLowerCase().startsWith("/dropbox/share/")) return null;
		path = path.substring("/dropbox/share/".length());
		int pos = path.indexOf("/");
		// pos <= 0 rejects both a path with no slash after the name (-1) and an empty name such as
		// /dropbox/share//abc (0).
		if (pos <= 0) return null;
		String dropBoxName = path.substring(0, pos);
		if (dropBoxName.length() == 0) return null;
		return dropBoxName;
	}

	public static String getResourceId(HttpServletRequest request) {
		/**
		 * URL format: /dropbox/share/{dropbox_name}/{resource_id}
		 */
		String path = request.getPathInfo();
		if (path == null || !path.toLowerCase().startsWith("/dropbox/share/")) return null;
		path = path.substring("/dropbox/share/".length());
		int pos = path.indexOf("/");
		if (pos <= 0) return null;
		// Everything after the first slash is the ID, so /dropbox/share/box1/a/b gives a/b.
		String token = path.substring(pos + 1);
		if (token.length() == 0) return null;
		return token;
	}

	@Override
	public boolean containsAuthentication(HttpServletRequest request) {
		// A non-null resource ID also means the name segment is present, because getResourceId
		// applies the same pos <= 0 check.
		return getResourceId(request) != null;
	}

	public static String getTokenIfAuthenticated(HttpServletRequest request) {
		HTTPCredentials credentials = (HTTPCredentials)request.getAttribute(HTTPCredentials.ATTRIBUTE);
		// The ID is returned only when the stored credentials carry an
		// ApiKeyTokenDigestCalculator; credentials built by obtainCredentials here use a lambda
		// and do not qualify.
		if(credentials!=null && (credentials.getDigestCalculator() instanceof ApiKeyTokenDigestCalculator))
			return getResourceId(request);
		return null;
	}

	private String jsonError(int status, AuthenticationException exception) {
		// Example output: {"status":403, "state":"8006", "message":"This resource has expired"}.
		return "{" +
				"\"status\":" + status + ", " +
				"\"state\":\"" + exception.getState() + "\", " +
				"\"message\":\"" + escapeStringForJson(exception.getMessage()) + "\"" +
				"}";
	}
}
