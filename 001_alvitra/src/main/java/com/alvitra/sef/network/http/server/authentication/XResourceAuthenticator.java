/*
 * Authenticates requests by an x-resource-token, which is read from a header, then a request
 * parameter, then a cookie, and is checked by JWTAuthenticatorServiceImpl. obtainCredentials
 * returns the credentials that service builds, or writes an error response and returns null.
 * Authentication failures end in a 401 challenge when the token came in the header, or a 406 JSON
 * body otherwise. Access denial ends in a 403 JSON body. Challenges and error bodies carry a state
 * code from XResourceAuthenticationState, and an expired or invalid cookie token also makes the
 * response tell the client to delete that cookie.
 */
package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.Trace;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.network.http.server.authentication.jwt.JWTAuthenticatorServiceImpl;
import com.alvitra.sef.security.ApiKeyTokenDigestCalculator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * X-Resource authentication based on JSON Web Token
 */
public class XResourceAuthenticator extends AbstractAuthenticator {

    public static final String X_RESOURCE_TOKEN = "x-resource-token";

    /**
     * State codes placed in error headers and JSON bodies; they travel as strings, so
     * setResponseCookies compares them with equals.
     */
    public static class XResourceAuthenticationState {
        public static final String AUTH_FAILED = "8001";
        public static final String TOKEN_EXPIRED = "8002";
        public static final String TOKEN_NOT_VALID_YET = "8003";
        public static final String TOKEN_IS_INVALID = "8004";
        public static final String TOKEN_MISSING = "8005";
        public static final String ACCESS_DENIED = "8006";
        public static final String SESSION_EXPIRED = "8007";
        public static final String INTERNAL_ERROR = "8008";
    }

    @Override
    public Authenticator.Authentication authenticate(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        return super.authenticate(request, response);
    }

    @Override
    protected HTTPCredentials obtainCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String token = getToken(request);

            if (token == null) {
                throw new Authenticator.UnauthorizedException("Missing " + X_RESOURCE_TOKEN,
                        XResourceAuthenticationState.TOKEN_MISSING);
            }

            // Exceptions from the service that are already authentication exceptions keep their
            // own state. Any other exception is rewrapped with INTERNAL_ERROR, so the outer
            // handlers see only three exception kinds.
            try {
                return new JWTAuthenticatorServiceImpl().authenticate(token, request.getMethod(),
                        request.getRequestURI(), request);
            } catch (Authenticator.AuthenticationFailedException | Authenticator.AccessDeniedException | Authenticator.UnauthorizedException exception) {
                // rethrow
                throw exception;
            } catch (Exception exception) {
                throw new Authenticator.AuthenticationFailedException(
                        exception.getMessage(), XResourceAuthenticationState.INTERNAL_ERROR);
            }

        } catch (Authenticator.AuthenticationFailedException | Authenticator.UnauthorizedException exception) {
            Trace.logError(this, exception.getMessage());
            // Whichever overload this call resolves to, it ends in the AuthenticationException
            // handler below.
            onAuthenticationFailed(request, response, exception);
        } catch (Authenticator.AccessDeniedException exception) {
            Trace.logError(this, exception.getMessage());
            onAccessDenied(request, response, exception);
        }
        return null;
    }

    @Override
    protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response,
            Authenticator.AuthenticationFailedException exception) throws IOException {
        // The cast selects the AuthenticationException overload; without it, this call would
        // resolve to this same method and recurse.
        onAuthenticationFailed(request, response, (Authenticator.AuthenticationException)exception);
    }

    @Override
    protected void onSessionExpired(HttpServletRequest request, HttpServletResponse response,
            Authenticator.AuthenticationFailedException exception) throws IOException {
        // Session expiry is reported as a failure with state SESSION_EXPIRED, which replaces the
        // incoming exception's state but keeps its message.
        onAuthenticationFailed(request, response, new Authenticator.AuthenticationFailedException(exception.getMessage(), XResourceAuthenticationState.SESSION_EXPIRED));
    }

    protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, Authenticator.AuthenticationException exception) throws IOException {
        setResponseCookies(request, response, exception);
        // A present header means the token came from it, since getToken reads the header first.
        // Only that case gets a challenge and a 401 via sendError; parameter and cookie tokens get
        // a 406 with a JSON body.
        if (isTokenFromHeader(request)) {
            response.setHeader("WWW-Authenticate", "x-resourse-token error=\""
                + escapeStringForJson(exception.getMessage())
                + "\",state=\"" + exception.getState() + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            response.getWriter().println(jsonError(HttpServletResponse.SC_NOT_ACCEPTABLE, exception));
        }
    }

    protected void onAccessDenied(HttpServletRequest request, HttpServletResponse response, Authenticator.AccessDeniedException exception) throws IOException {
        setResponseCookies(request, response, exception);
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.getWriter().println(jsonError(HttpServletResponse.SC_FORBIDDEN, exception));
    }

    private void setResponseCookies(HttpServletRequest request, HttpServletResponse response, Authenticator.AuthenticationException exception) {
        String token = getTokenFromCookie(request);
        // Runs only when a cookie token exists and the state is TOKEN_EXPIRED or TOKEN_IS_INVALID;
        // other failures leave cookies untouched.
        if (token != null
                && (exception.getState().equals(XResourceAuthenticationState.TOKEN_EXPIRED) ||
                exception.getState().equals(XResourceAuthenticationState.TOKEN_IS_INVALID))) {
            Arrays.asList(Optional.ofNullable(request.getCookies()).orElse(new Cookie[0])).stream()
                .filter(c -> c.getName().equals(XResourceAuthenticator.X_RESOURCE_TOKEN))
                .forEach((Cookie c) -> c.setMaxAge(0));
            // A cookie with the same name and max age 0 in the response asks the client to drop
            // its stored token.
            Cookie cookie = new Cookie(XResourceAuthenticator.X_RESOURCE_TOKEN, token);
            cookie.setMaxAge(0); // delete the cookie
            response.addCookie(cookie);
        }
    }

    private String escapeStringForJson(String s) {
        if(s == null) {
            return null;
        }
        // Only double quotes are escaped. A null message comes back as null, which jsonError
        // prints as the text null.
        return s.replace("\"", "\\\"");
    }

    private boolean isTokenFromHeader(HttpServletRequest request) {
        return request.getHeader(X_RESOURCE_TOKEN) != null;
    }

    private boolean isTokenFromUrl(HttpServletRequest request) {
        return request.getParameter(X_RESOURCE_TOKEN) != null;
    }

    private boolean isTokenFromCookie(HttpServletRequest request) {
        return getTokenFromCookie(request) != null;
    }

    public static String getTokenFromCookie(HttpServletRequest request) {
        // The first cookie with the exact name wins; the result is null when the request has no
        // cookies or none of them matches.
        return request.getCookies() != null ? Arrays.asList(request.getCookies()).stream()
            .filter(c -> c.getName().equals(X_RESOURCE_TOKEN))
            .map(c -> c.getValue())
            .findFirst().orElse(null) : null;
    }

    public static String getToken(HttpServletRequest request) {
        // Priority is header, then query or form parameter, then cookie, so a header token hides
        // any other.
        String token = request.getHeader(X_RESOURCE_TOKEN);
        if (token == null) {
            token = request.getParameter(X_RESOURCE_TOKEN);
        }
        if (token == null && request.getCookies() != null) {
            token = getTokenFromCookie(request);
        }
        return token;
    }

    @Override
    public boolean containsAuthentication(HttpServletRequest request) {
        return getToken(request) != null;
    }

    public static String getTokenIfAuthenticated(HttpServletRequest request) {
        HTTPCredentials credentials = (HTTPCredentials) request.getAttribute(HTTPCredentials.ATTRIBUTE);
        // Returns the token only when earlier authentication stored HTTPCredentials on the request
        // with an ApiKeyTokenDigestCalculator; otherwise the result is null.
        return (credentials != null && credentials.getDigestCalculator() instanceof ApiKeyTokenDigestCalculator)
                ? getToken(request)
                : null;
    }

    private String jsonError(int status, Authenticator.AuthenticationException exception) {
        // For status 403, state 8006 and the message no "x", this gives {"status":403,
        // "state":"8006", "message":"no \"x\""}.
        return "{\"status\":" + status
                + ", \"state\":\"" + exception.getState() + "\", \"message\":\""
                + escapeStringForJson(exception.getMessage()) + "\"}";
    }
}
