/*
 * Authenticates HTTP requests by an API key token, read first from the x-session-token header,
 * then from the request parameter, then from a cookie. Requests with no token that
 * AuthenticationHelper does not flag are passed to the wrapped authenticator. Other requests go
 * through the superclass flow, which this class customises through obtainCredentials and the
 * failure hooks. obtainCredentials checks the token with ApiKeyTokenAuthenticatorService and can
 * copy a URL token into a cookie. On failure it answers with a 401 and a WWW-Authenticate header,
 * a redirect to a login page, or a JSON error body, and clears cookies holding stale tokens.
 */
package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenAuthenticatorService;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.security.ApiKeyTokenDigestCalculator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Security Authenticator that is based on ApiKeyToken provided in x-session header or request parameter or a cookie
 */
public class XSessionAuthenticator extends AbstractAuthenticator {

    /** Parameter/header that holds token */
    public static final String X_SESSION_TOKEN = "x-session-token";

    /** Parameter that specifies if provided token must be moved to cookie */
    public static final String X_SESSION_TOKEN_MOVE_TO_COOKIE = "x-session-token-move-to-cookie";

    /** Parameter that specifies where to redirect if authenticated by token from request parameter */
    public static final String X_SESSION_TOKEN_REDIRECT = "x-session-token-redirect";

    /**
     * String state codes carried by authentication exceptions. They reach the client as the state
     * value of the WWW-Authenticate header or the state field of the JSON body. setResponseCookies
     * compares against TOKEN_EXPIRED and TOKEN_NOT_FOUND to decide whether the token cookie must
     * be expired.
     */
    public static class XSessionAuthenticationState {
        public static final String AUTH_FAILED = "8001";
        public static final String TOKEN_EXPIRED = "8002";
        public static final String TOKEN_NOT_FOUND = "8003";
        public static final String TOKEN_MISSING = "8004";
        public static final String ACCESS_DENIED = "8006";
        public static final String SESSION_EXPIRED = "8007";
        public static final String APPLICATION_DOESNT_EXIST = "8008";
        public static final String INTERNAL_ERROR = "8009";
    }

    /** Authenticator that is used for requests without a token */
    private Authenticator authenticator;

    /**
     * Checks the token against the request method and URI and returns the credentials. The
     * exception type it throws decides which failure path obtainCredentials takes.
     */
    private ApiKeyTokenAuthenticatorService apiKeyTokenAuthenticatorService;

    public XSessionAuthenticator(Authenticator authenticator, ApiKeyTokenAuthenticatorService apiKeyTokenAuthenticatorService) {
        this.authenticator = authenticator;
        this.apiKeyTokenAuthenticatorService = apiKeyTokenAuthenticatorService;
    }

    /**
     * Requests with a token, and requests the helper marks as native API key token authorize or
     * SOR requests, go through the superclass flow even when no token is present;
     * obtainCredentials then reports TOKEN_MISSING for them. Every other request is handled by the
     * wrapped authenticator.
     */
    @Override
    public Authenticator.Authentication authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (containsAuthentication(request) || AuthenticationHelper.isApiKeyTokenAuthorizeNativeRequest(request) || AuthenticationHelper.isSorRequest(request)) {
            Authenticator.Authentication authentication = super.authenticate(request, response);
            if (authentication != Authenticator.Authentication.FAILED) {
                // Redirect after successful authentication if a redirect location was requested
                String homeRedirect = request.getParameter(X_SESSION_TOKEN_REDIRECT);
                // Only a non-empty target that passes isLocalRedirect is followed, otherwise the
                // result is returned unchanged. Once the redirect has been sent, the result is
                // reported as FAILED.
                if (homeRedirect != null && homeRedirect.length() > 0 && isLocalRedirect(homeRedirect)) {
                    sendRedirect(request, response, homeRedirect);
                    authentication = Authenticator.Authentication.FAILED;
                }
            }
            return authentication;
        }

        return authenticator.authenticate(request, response);
    }

    /**
     * Returns credentials on success, or null once a failure response has been written. The inner
     * catch rethrows the three authenticator exceptions unchanged and wraps any other exception as
     * AuthenticationFailedException with INTERNAL_ERROR, so the outer catches only ever see
     * authenticator exceptions.
     */
    @Override
    protected HTTPCredentials obtainCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {

           String token = getToken(request);
           // Thrown before the inner try, so this exception goes straight to the outer catch. This
           // is the path taken by helper-flagged requests that carry no token.
           if (token == null) throw new Authenticator.UnauthorizedException("Missing " + X_SESSION_TOKEN, XSessionAuthenticationState.TOKEN_MISSING);

            try {
                HTTPCredentials credentials = apiKeyTokenAuthenticatorService.authenticate(token, request.getMethod(), request.getRequestURI(), request);

                // When token is passed in url and move-to-cookie is requested, store it in a cookie
                if (isTokenFromUrl(request) && request.getParameter(X_SESSION_TOKEN_MOVE_TO_COOKIE) != null) {
                    String redirect = request.getParameter(X_SESSION_TOKEN_REDIRECT);

                    // The cookie path is the redirect parameter when it is non-empty, else the
                    // request URI; for example, redirect=/app/home limits the cookie to /app/home.
                    // Max age -1 makes it a browser-session cookie, and HttpOnly keeps it from
                    // page scripts.
                    Cookie cookie = new Cookie(X_SESSION_TOKEN, token);
                    cookie.setPath(redirect != null && redirect.length() > 0 ? redirect : request.getRequestURI());
                    cookie.setHttpOnly(true);
                    cookie.setSecure(false);
                    cookie.setMaxAge(-1);
                    response.addCookie(cookie);
                }

                return credentials;
            } catch (Authenticator.AuthenticationFailedException | Authenticator.AccessDeniedException | Authenticator.UnauthorizedException e) {
                throw e;
            } catch (Exception e) {
                throw new Authenticator.AuthenticationFailedException(e.getMessage(), XSessionAuthenticationState.INTERNAL_ERROR);
            }
        } catch (Authenticator.AuthenticationFailedException | Authenticator.UnauthorizedException e) {
            Trace.logError(this, Utils.formatExceptionWithUnrepeatedCauses(e));
            if (Trace.isDebugEnabled(this.getClass())) Trace.logException(this, e, true);
            onAuthenticationFailed(request, response, e);
        } catch (Authenticator.AccessDeniedException e) {
            Trace.logError(this, Utils.formatExceptionWithUnrepeatedCauses(e));
            if (Trace.isDebugEnabled(this.getClass())) Trace.logException(this, e, true);
            onAccessDenied(request, response, e);
        }
        // Reached only after onAuthenticationFailed or onAccessDenied has written the response.
        return null;
    }

    /**
     * Casting to the base exception type selects the overload below, so typed failures share one
     * response path with other authentication exceptions.
     */
    @Override
    protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, Authenticator.AuthenticationFailedException e) throws IOException {
        // Just delegate to basic method
        onAuthenticationFailed(request, response, (Authenticator.AuthenticationException) e);
    }

    /**
     * Keeps the message but replaces the state with SESSION_EXPIRED, so the client sees that state
     * instead of the original one.
     */
    @Override
    protected void onSessionExpired(HttpServletRequest request, HttpServletResponse response, Authenticator.AuthenticationFailedException e) throws IOException {
        onAuthenticationFailed(request, response, new Authenticator.AuthenticationFailedException(e.getMessage(), XSessionAuthenticationState.SESSION_EXPIRED));
    }

    /**
     * The response depends on where the token came from. A header token gets 401 with a header
     * such as x-session-token error="msg",state="8002", with quotes in the message
     * backslash-escaped. A cookie token, or no token, on a non-login SOR request is redirected to
     * login. Everything else, including URL-parameter tokens, gets 406 with a JSON body.
     */
    protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, Authenticator.AuthenticationException e) throws IOException {

        // Cookies are set first because sendError or a redirect commits the response, after which
        // no more headers can be added.
        setResponseCookies(request, response, e);

        if (isTokenFromHeader(request)) {
            response.setHeader("WWW-Authenticate",
                    X_SESSION_TOKEN + " error=\"" + e.getMessage().replace("\"","\\\"") + "\",state=\"" + e.getState() + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (getHtmlLoginRedirect(request, e) != null) {
            sendRedirect(request, response, getHtmlLoginRedirect(request, e));
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            response.getWriter().println(jsonError(HttpServletResponse.SC_NOT_ACCEPTABLE, e));
        }
    }

    /** Return true if the location is a path on this server, i.e. it carries no scheme and no host */
    private static boolean isLocalRedirect(String location) {
        // Rejects any control character, such as CR, LF or tab, because it could alter the
        // Location header.
        for (int i = 0; i < location.length(); i++) {
            if (Character.isISOControl(location.charAt(i))) return false;
        }
        // Leading backslash or double-slash forms are rejected because browsers may read them as a
        // host name, e.g. //host/x.
        if (location.startsWith("\\") || location.startsWith("//") || location.startsWith("/\\")) return false;
        return !location.split("[/?#]", 2)[0].contains(":");
    }

    /**
     * Prefixes the cloudfront-origin header value, when present, to the path; for example, value O
     * and path /home give O/home. Both the post-login redirect and the login-page redirect pass
     * through here.
     */
    private void sendRedirect(HttpServletRequest request, HttpServletResponse response, String homeRedirect) throws IOException {
        String cloudfrontOrigin = request.getHeader("cloudfront-origin");
        if (cloudfrontOrigin != null) homeRedirect = cloudfrontOrigin + homeRedirect;
        response.sendRedirect(homeRedirect);
    }

    /**
     * Access denied never yields 401. A non-login SOR request with no header or URL token is
     * redirected to login, and any other request gets 403 with the JSON error body.
     */
    protected void onAccessDenied(HttpServletRequest request, HttpServletResponse response, Authenticator.AccessDeniedException e) throws IOException {

        setResponseCookies(request, response, e);

        if (getHtmlLoginRedirect(request, e) != null) {
            sendRedirect(request, response, getHtmlLoginRedirect(request, e));
        } else {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().println(jsonError(HttpServletResponse.SC_FORBIDDEN, e));
        }
    }

    /**
     * Acts only when the request carried a token cookie and the state is TOKEN_EXPIRED or
     * TOKEN_NOT_FOUND. The response then gets a same-named cookie with max age 0, which tells the
     * browser to drop the token.
     */
    private void setResponseCookies(HttpServletRequest request, HttpServletResponse response, Authenticator.AuthenticationException e) {
        String currentToken = getTokenFromCookie(request);
        if (currentToken != null && (e.getState().equals(XSessionAuthenticationState.TOKEN_EXPIRED) || e.getState().equals(XSessionAuthenticationState.TOKEN_NOT_FOUND))) {
            // Reset current token
            Arrays.asList(Optional.ofNullable(request.getCookies()).orElse(new Cookie[0])).stream()
                    .filter(c -> c.getName().equals(X_SESSION_TOKEN))
                    .forEach(c -> c.setMaxAge(0));

            Cookie cookie = new Cookie(X_SESSION_TOKEN, currentToken);
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /**
     * Backslash-escapes double quotes so the message can sit inside a JSON string. A null message
     * stays null and is concatenated by jsonError as the text null.
     */
    private String escapeStringForJson(String s) {
        if (s == null) return null;
        return s.replace("\"","\\\"");
    }

    private boolean isTokenFromHeader(HttpServletRequest request) {
        return request.getHeader(X_SESSION_TOKEN) != null;
    }

    /**
     * True whenever the parameter is present, even if a header token was also sent and took
     * precedence in getToken.
     */
    private boolean isTokenFromUrl(HttpServletRequest request) {
        return request.getParameter(X_SESSION_TOKEN) != null;
    }

    private boolean isTokenFromCookie(HttpServletRequest request) {
        return getTokenFromCookie(request) != null;
    }

    /**
     * Return token from cookies or null
     */
    public static String getTokenFromCookie(HttpServletRequest request) {
        // Returns the value of the first cookie named x-session-token. Returns null when the
        // request has no cookies or none of them matches.
        return request.getCookies() != null ? Arrays.asList(request.getCookies()).stream().filter(c -> c.getName().equals(X_SESSION_TOKEN)).map(c -> c.getValue()).findFirst().orElse(null) : null;
    }

    /**
     * Return token in following order - header, request param or cookie
     */
    public static String getToken(HttpServletRequest request) {
        // First from header
        String xSessionToken = request.getHeader(X_SESSION_TOKEN);

        // If null, try request param
        if (xSessionToken == null) xSessionToken = request.getParameter(X_SESSION_TOKEN);

        // If null, try cookie
        if (xSessionToken == null && request.getCookies() != null) xSessionToken = getTokenFromCookie(request);

        return xSessionToken;
    }

    /**
     * Any token source counts, so a stale cookie alone sends the request into token authentication
     * instead of to the wrapped authenticator.
     */
    @Override
    public boolean containsAuthentication(HttpServletRequest request) {
        return getToken(request) != null;
    }

    /** Return token when request was authenticate with token or null when not authenticate or authenticate with other means */
    public static String getTokenIfAuthenticated(HttpServletRequest request) {
        HTTPCredentials httpCredentials = (HTTPCredentials) request.getAttribute(HTTPCredentials.ATTRIBUTE);
        // Counts as token-authenticated only when the stored credentials use an
        // ApiKeyTokenDigestCalculator. The token is then read again from the request in getToken
        // order.
        return httpCredentials != null && httpCredentials.getDigestCalculator() instanceof ApiKeyTokenDigestCalculator ? getToken(request) : null;
    }

    /**
     * Built by string concatenation, e.g. {"status":406, "state":"8004", "message":"Missing
     * x-session-token"}.
     */
    private String jsonError(int errorCode, Authenticator.AuthenticationException e) {
        return "{"
                + "\"status\":" + errorCode + ", "
                + "\"state\":\"" + e.getState() + "\", "
                + "\"message\":\"" + escapeStringForJson(e.getMessage()) + "\""
                + "}";
    }

    /** Return login page to redirect to if token wasn't passed in header or url, otherwise null */
    private String getHtmlLoginRedirect(HttpServletRequest request, Authenticator.AuthenticationException e) {
        // Header and URL-parameter tokens never lead to a login redirect; only a cookie token or a
        // missing token can.
        if (isTokenFromHeader(request) || isTokenFromUrl(request)) {
            return null;
        }
        // The login request itself is excluded so that the login page never redirects to itself.
        if (AuthenticationHelper.isSorRequest(request) && !AuthenticationHelper.isSorLoginRequest(request)) {
            String desc = null;
            // No error message is passed for a missing token
            if (!e.getState().equals(XSessionAuthenticationState.TOKEN_MISSING)) desc = e.getMessage();

            String loginPath = AuthenticationHelper.isSorQuiltRequest(request) ? "/sorquilt" : "/sor";
            // For example, URI /sor/page with message M gives /sor/login?origin=/sor/page&error=
            // followed by M encoded by HTTPUtils. Quilt requests use /sorquilt instead of /sor.
            return loginPath + "/login?origin=" + request.getRequestURI() + (desc != null ? "&error=" + HTTPUtils.encodeString(desc) : "");
        } else {
            return null;
        }
    }

}
