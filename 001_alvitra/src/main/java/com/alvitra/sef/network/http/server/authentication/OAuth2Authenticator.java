/*
 * Authenticates requests that carry an OAuth 2 bearer token and turns a valid token into digest
 * credentials. obtainCredentials parses the Authorization header and asks the token provider for
 * the token. It rejects missing or expired tokens, ties the token to the caller's HTTP session,
 * and returns HTTPCredentials built from the token's user name and password. Each failure is
 * raised as an OAuthErrorException and passed to reply, which writes a 401 with a Bearer
 * WWW-Authenticate challenge and a JSON error body. The base class's failure and session-expiry
 * hooks take the same route.
 */
package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.Trace;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthAccessToken;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthTokenProvider;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthErrorResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OAuth2Authenticator extends AbstractAuthenticator {

    private OAuthTokenProvider provider;
    /**
     * Chooses the session rule: true lets one token serve many sessions, false requires the token
     * to stay with one session. It must be non-null, because the check in obtainCredentials
     * unboxes it.
     */
    private Boolean shareTokenBetweenSessions;

    public OAuth2Authenticator(OAuthTokenProvider provider, Boolean shareTokenBetweenSessions) {
        this.provider = provider;
        this.shareTokenBetweenSessions = shareTokenBetweenSessions;
    }

    @Override
    protected HTTPCredentials obtainCredentials(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        try {
            String authorizationHeader = request.getHeader("Authorization");

            if(authorizationHeader == null) {
                throw new OAuthErrorException("invalid_request", "Authorization header is missing.");
            } else if(authorizationHeader.isEmpty()) {
                throw new OAuthErrorException("invalid_request", "Authorization header is emty.");
            }

            // Splits at the first space only, so "Bearer abc def" gives type "Bearer" and token
            // "abc def". A header with no space, such as "Bearer" alone, is rejected.
            int spacepos = authorizationHeader.indexOf(" ");


            if(spacepos == -1)
                throw new OAuthErrorException("invalid_request", "Wrong authorization header, should be of type : Bearer");

            String httpAuthType = authorizationHeader.substring(0, spacepos);
            String decodedToken = authorizationHeader.substring(spacepos+1);

            if(! httpAuthType.equalsIgnoreCase("Bearer")) {
                throw new OAuthErrorException("invalid_request", "Wrong authorization type, should be: Bearer");
            }

            OAuthAccessToken token = provider.getAccessToken(decodedToken);

            if(token == null || token.isExpired())
                throw new OAuthErrorException("invalid_token", "The access token is expired or invalid.");


            HttpSession session = request.getSession(true);
            String sessionId = session.getId();

            if(this.shareTokenBetweenSessions) {
                token.addSessionId(sessionId);
            } else {
                // In exclusive mode the id returned by setAndGetSessionId must equal this
                // session's id; otherwise the request fails with invalid_token.
                if(!token.setAndGetSessionId(sessionId).equals(sessionId)) {
                    throw new OAuthErrorException("invalid_token","OAuth token is bound to another session.");
                }
            }

            token.setLastAccessTime();

            return HTTPCredentials.buildDigest(token.getUsername(), token.getPassword());
        } catch (OAuthErrorException exception) {
            Trace.logError(this, exception.getMessage());
            reply(request, response, exception);
        }

        // Reached only after reply has written and flushed the 401 response.
        return null;
    }

    @Override
    public boolean containsAuthentication(HttpServletRequest request) {
        final String header = request.getHeader("Authorization");
        // Case-sensitive prefix check after trimming, unlike the case-insensitive type check in
        // obtainCredentials.
        return header != null && header.trim().startsWith("Bearer");
    }

    @Override
    protected void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response,
            Authenticator.AuthenticationFailedException exception) throws IOException {
        reply(request, response,
                new OAuthErrorException("invalid_token", "Authentication failed: "+exception.getMessage()));
    }

    @Override
    protected void onSessionExpired(HttpServletRequest request, HttpServletResponse response,
            Authenticator.AuthenticationFailedException exception) throws IOException {
        reply(request, response,
                new OAuthErrorException("invalid_token", "Authentication failed: "+exception.getMessage()));
    }

    protected void reply(HttpServletRequest request,
            HttpServletResponse response,
            OAuthErrorException exception) throws IOException {

        String authreq = getAuthRequest(request,exception);
        response.setHeader("WWW-Authenticate", authreq);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // getBytes() without a charset encodes with the platform default, and flushBuffer then
        // commits the status, header and body.
        response.getOutputStream().write(OAuthErrorResponse.build(exception).jsonResponse().getBytes());
        response.flushBuffer();
    }

    protected String getAuthRequest(HttpServletRequest request, OAuthErrorException exception) {
        String error = OAuthErrorResponse.build(exception).headerResponse();
        // An empty header text leaves the challenge as the realm alone; otherwise the text is
        // appended after a comma and a space.
        if(!error.equals("")) error =", " + error;

        // realmAuthenticator is inherited, and the realm name is the one its RealmManager resolves
        // for this request's URI.
        return "Bearer "+"realm="+"\""+realmAuthenticator.getManager().getRealmInfoForRequest(request).getRealmName()+"\""+error;
    }
}
