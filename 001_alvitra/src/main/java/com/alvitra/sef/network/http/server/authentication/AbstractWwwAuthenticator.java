package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.Trace;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base for authenticators that read credentials either from the standard Authorization header or,
 * for some URL prefixes, from an "Authorization=" query parameter, and that answer query-based
 * clients with 200 and an inline WWW-Authenticate text instead of 401.
 */
public abstract class AbstractWwwAuthenticator extends AbstractAuthenticator {

    /**
     * Log(Authenticate) user and return credentials
     */
    @Override
    protected HTTPCredentials obtainCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String authzHdr = null;
        boolean isAuthInfoFromQuery = false;
        int authorizationIndex = getAuthorizationIndex(request);
        if (authorizationIndex != -1) {
            String query = request.getQueryString();
            // The value runs up to the next '&' or to the end of the query; for
            // "a=1&Authorization=Basic:xyz&b=2" the value is "Basic:xyz".
            int endPos = query.indexOf('&', authorizationIndex);
            if (endPos == -1) {
                endPos = query.length();
            }
            authzHdr = query.substring(authorizationIndex, endPos);
            authzHdr = FabricHTTPRequest.replaceSpecialSymbols(authzHdr);
            // Swagger requests carrying the parameter are still treated as header-style, so their
            // replies use 401 and the " " delimiter.
            isAuthInfoFromQuery = !AuthenticationHelper.isSwaggerRequest(request);
        }
        // An empty query value is not null, so the header is only consulted when no query
        // parameter was found at all.
        if (authzHdr == null) {
            authzHdr = request.getHeader("Authorization");
            isAuthInfoFromQuery = false;
        }

        // Login anonymous if requested or if no credentials are given, provided the realm allows anonymous access.
        //
        if (((isAuthInfoFromQuery && AuthenticationHelper.isAnonymousRequest(request)) || authzHdr == null)
                && AuthenticationHelper.isAnonymousRealm(realmAuthenticator.getManager().getRealmInfoForRequest(request))) {
            return HTTPCredentials.buildDigest(
                    "anonymous",
                    "anonymous");
        }

        try {
            // Query values split scheme and data on ':' and header values on ' '; a value without
            // the delimiter is treated like a missing header.
            if (authzHdr == null || authzHdr.isEmpty() || !authzHdr.contains(getAuthInfoDelimiter(isAuthInfoFromQuery))) {
                throw new UnauthorizedException("Missing Authorization header.", "7005");
            }
            // Only the first delimiter splits, so "Basic:user:pw" gives type "Basic" and info
            // "user:pw".
            String httpAuthType = authzHdr.substring(0, authzHdr.indexOf(getAuthInfoDelimiter(isAuthInfoFromQuery)));
            String authInfo = authzHdr.substring(authzHdr.indexOf(getAuthInfoDelimiter(isAuthInfoFromQuery)) + 1);
            return obtainCredentialsFromAuthInfo(request, httpAuthType, authInfo, isAuthInfoFromQuery);

        } catch (UnauthorizedException e) {
            Trace.logDebug(this, e.toString());
            // After the reply has been sent, null tells the caller that no credentials were
            // obtained.
            onUnauthorized(request, response, isAuthInfoFromQuery);
            return null;
        }
    }

    /**
     * Returns the index just after "Authorization=" in the query string, or -1 when the prefix is
     * not one of the listed services or the parameter is absent.
     */
    private int getAuthorizationIndex(HttpServletRequest request) {
        //Authorization header may be added as query parameter by client. In this case auth response is sent
        //with 200 status code and "WWW-Authenticate" in the body instead of 401 status code.
        //Only specific services use this authentication technique.
        if (AuthenticationHelper.isFabricRequest(request)
                || AuthenticationHelper.isDropBoxRequest(request)
                || AuthenticationHelper.isOdataRequest(request)
                || AuthenticationHelper.isSwaggerRequest(request)
                || AuthenticationHelper.isSecurityRequest(request)) {
            String query = request.getQueryString();
            if (query != null) {
                final String authorizationParameter = "Authorization=";
                // This is a plain substring search, so a parameter whose name ends in
                // "Authorization=" also matches.
                int pos = query.indexOf(authorizationParameter);
                if (pos != -1) {
                    return pos + authorizationParameter.length();
                }
            }
        }
        return -1;
    }

    /**
     * Returns true if authentication info provided in query request.
     */
    protected boolean isAuthInfoFromQuery(HttpServletRequest request) {
        return getAuthorizationIndex(request) != -1;
    }

    /**
     * Returns delimiter that must be used as separator of authentication parameters: " " for standard authentication (header),
     * ":" for authentication in query.
     */
    protected String getAuthInfoDelimiter(boolean isAuthInfoFromQuery) {
        return isAuthInfoFromQuery ? ":" : " ";
    }

    @Override
    protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException e) throws IOException {
        // Query detection is recomputed from the request, so this reply style matches the style
        // chosen in obtainCredentials except for Swagger requests.
        if (isAuthInfoFromQuery(request)) {
            reply(request, response, "WWW-Authenticate" + ": " + "FAILED");
        } else {
            reply(request, response, e);
        }
    }

    @Override
    protected void onSessionExpired(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException e) throws IOException {
        if (isAuthInfoFromQuery(request)) {
            reply(request, response, "WWW-Authenticate" + ": " + "SESSION_EXPIRED");
        } else {
            reply(request, response);
        }
    }

    private void onUnauthorized(HttpServletRequest request, HttpServletResponse response, boolean isAuthInfoFromQuery) throws IOException {
        if (isAuthInfoFromQuery) {
            reply(request, response, "WWW-Authenticate" + ": " + getAuthRequest(request, isAuthInfoFromQuery));
        } else {
            reply(request, response);
        }
    }

    /**
     * Generats and sends error reply (401 Unauthorized).
     */
    protected void reply(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The cast selects the exception overload rather than the String one.
        reply(request, response, (AuthenticationFailedException) null);
    }

    /**
     * Sends Authenticate error reply. Used to report authentication errors such as user expired, session expired.
     */
    protected void reply(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException e) throws IOException {
        String authreq = getAuthRequest(request, false);
        response.setHeader("WWW-Authenticate", authreq);
        if (e != null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        Trace.logDebug(this, "Send SC_UNAUTHORIZED: " + authreq);
    }

    /**
     * Sends authentication reply with 200 status code for case with authentication params in query.
     */
    private void reply(HttpServletRequest request, HttpServletResponse response, String authRequest) throws IOException {
        Trace.logDebug(this, "Send UNAUTHORIZED response to jsClient: " + authRequest);
        // The reply is wrapped as a JSONP call when a valid callback name is supplied.
        String callback = request.getParameter("callback");
        // Only plain JavaScript identifiers are accepted as JSONP callback names.
        if (callback != null && callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
            authRequest = callback + "('" + authRequest + "');";
            response.setContentType("text/javascript; charset=UTF-8");
        } else {
            response.setContentType("text/plain; charset=UTF-8");
        }
        response.setStatus(HttpServletResponse.SC_OK);
        // The length is in chars; it equals the byte count only when the text is ASCII.
        response.setContentLength(authRequest.length());
        response.getOutputStream().print(authRequest);
        response.getOutputStream().close();
        request.getInputStream().close();
    }

    @Override
    public boolean containsAuthentication(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        // getAuthType() must be lowercase because the header is lowercased before the comparison.
        return header != null && header.trim().toLowerCase().startsWith(getAuthType());
    }

    /**
     * Extracts authentication info from request and logs in or return null if no authentication info provided. Throws
     * UnauthorizedException if this authentication type is incompatible with authentication info in request.
     */
    protected abstract HTTPCredentials obtainCredentialsFromAuthInfo(HttpServletRequest request, String httpAuthType, String authInfo, boolean isAuthInfoFromQuery) throws UnauthorizedException;

    /**
     * Gets authentication request.
     */
    protected abstract String getAuthRequest(HttpServletRequest request, boolean isAuthInfoFromQuery);

    /**
     * Gets HTTP authentication type in lowercase.
     */
    protected abstract String getAuthType();
}
