package com.alvitra.sef.network.http.server.authentication.oauth2;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.oauth2.request.OAuthAuthenticateRequest;
import com.alvitra.sef.network.http.server.authentication.oauth2.request.OAuthRequest;
import com.alvitra.sef.network.http.server.authentication.oauth2.request.OAuthTokenRequest;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProviders;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues and keeps the OAuth2 tokens and codes of an HTTP acceptor with OAUTH2 authentication. An
 * access token lives as long as an HTTP session of the acceptor, counted from its last access; a
 * refresh token lives a day and a code a minute. Expired ones are removed with the Fabric
 * connections of their sessions.
 */
public class OAuthTokenProvider {

    /**
     * Key under which AuthenticationManager.initServlets stores the provider in the servlet
     * context.
     */
    public static final String ATTRIBUTE = OAuthTokenProvider.class.getName();

    private static final String ACCESS_TOKEN_PREFIX = "AT";
    private static final String REFRESH_TOKEN_PREFIX = "RT";
    private static final String CODE_PREFIX = "CD";

    private static final long REFRESH_TOKEN_EXPIRES_IN = 24 * 60 * 60; // seconds
    private static final long CODE_EXPIRES_IN = 60; // seconds

    private static final SecureRandom random = new SecureRandom();

    private HTTPAcceptorConfiguration configuration;
    private FabricConnectionsProviders fabricConnectionsProviders;

    private final Map<String, OAuthAccessToken> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, OAuthRefreshToken> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, OAuthCode> codes = new ConcurrentHashMap<>();

    public static boolean isAccessToken(String token) {
        return token != null && token.startsWith(ACCESS_TOKEN_PREFIX);
    }

    public static boolean isRefreshToken(String token) {
        return token != null && token.startsWith(REFRESH_TOKEN_PREFIX);
    }

    public void setConfiguration(HTTPAcceptorConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setFabricConnectionsProviders(FabricConnectionsProviders fabricConnectionsProviders) {
        this.fabricConnectionsProviders = fabricConnectionsProviders;
    }

    /**
     * Implicit flow: the user authenticated on the authorization page gets a token without a
     * refresh token.
     */
    public OAuthAccessToken createTokenByTokenRequest(OAuthAuthenticateRequest request) throws OAuthErrorException {
        OAuthAccessToken token = newAccessToken(request, request.getUsername(), request.getPassword());
        accessTokens.put(token.getAccessToken(), token);
        return token;
    }

    /**
     * Password grant: the authenticated user gets a token and a refresh token.
     */
    public OAuthAccessToken createTokenByPasswordGrant(OAuthTokenRequest request) throws OAuthErrorException {
        return register(newAccessToken(request, request.getUsername(), request.getPassword()));
    }

    /**
     * Code flow, first step: the token is prepared with the code and issued by
     * createTokenByCodeGrant.
     */
    public OAuthCode createCode(OAuthAuthenticateRequest request) throws OAuthErrorException {
        OAuthCode code = new OAuthCode(generate(CODE_PREFIX), CODE_EXPIRES_IN,
                newAccessToken(request, request.getUsername(), request.getPassword()), request.getRedirectURI());
        codes.put(code.getCode(), code);
        return code;
    }

    public OAuthCode getCode(String code) {
        return code != null ? codes.get(code) : null;
    }

    /**
     * Code flow, second step: issues the token of the code with a refresh token. A code is used
     * once.
     */
    public OAuthAccessToken createTokenByCodeGrant(OAuthCode code) throws OAuthErrorException {
        codes.remove(code.getCode());
        code.setExpiresIn(-1);
        OAuthAccessToken token = code.getToken();
        // The lifetime counts from the issue, not from the authorization.
        token.setLastAccessTime();
        return register(token);
    }

    /**
     * Issues a new token and refresh token for the user of the refresh token, which is used once.
     */
    public OAuthAccessToken createTokenByRefreshTokenGrant(OAuthRefreshToken refreshToken) throws OAuthErrorException {
        refreshTokens.remove(refreshToken.getRefreshToken());
        refreshToken.setExpiresIn(-1);
        OAuthAccessToken previous = refreshToken.getAccessToken();
        return register(new OAuthAccessToken(generate(ACCESS_TOKEN_PREFIX), getAccessTokenExpiresIn(), previous.getClientId(),
                previous.getUsername(), previous.getPassword(), previous.getScope(), null));
    }

    public OAuthAccessToken getAccessToken(String token) {
        return token != null ? accessTokens.get(token) : null;
    }

    public OAuthRefreshToken getRefreshToken(String token) {
        return token != null ? refreshTokens.get(token) : null;
    }

    /**
     * Removes expired tokens and codes; the Fabric connections of the sessions of an expired
     * access token are closed.
     */
    public void removeExpired() {
        Iterator<OAuthAccessToken> tokens = accessTokens.values().iterator();
        while (tokens.hasNext()) {
            OAuthAccessToken token = tokens.next();
            if (token.isExpired()) {
                tokens.remove();
                Trace.logDebug(this, "OAuth access token of user '{}' expired, tokens count: {}.", token.getUsername(), accessTokens.size());
                for (String sessionId : token.getSessionIds()) {
                    fabricConnectionsProviders.removeConnection(sessionId, false);
                }
            }
        }
        refreshTokens.values().removeIf(OAuthRefreshToken::isExpired);
        codes.values().removeIf(OAuthCode::isExpired);
    }

    private OAuthAccessToken newAccessToken(OAuthRequest request, String username, String password) {
        // Only the digest of the password is kept, wrapped so that it is not digested again.
        String credentials = HTTPCredentials.wrapCredentials(HTTPCredentials.buildDigest(username, password).getCredentials());
        String scope = request.getScopes().isEmpty() ? null : String.join(" ", request.getScopes());
        return new OAuthAccessToken(generate(ACCESS_TOKEN_PREFIX), getAccessTokenExpiresIn(), request.getClientId(), username, credentials,
                scope, request.getState());
    }

    private OAuthAccessToken register(OAuthAccessToken token) {
        OAuthRefreshToken refreshToken = new OAuthRefreshToken(generate(REFRESH_TOKEN_PREFIX), REFRESH_TOKEN_EXPIRES_IN, token);
        token.setRefreshToken(refreshToken.getRefreshToken());
        accessTokens.put(token.getAccessToken(), token);
        refreshTokens.put(refreshToken.getRefreshToken(), refreshToken);
        return token;
    }

    /**
     * An access token lives as long as an HTTP session, which the configuration gives in minutes.
     */
    private long getAccessTokenExpiresIn() {
        return configuration.getSessionTimeout() * 60L;
    }

    private static String generate(String prefix) {
        // 160 random bits, at most 32 base-32 digits.
        return prefix + new BigInteger(160, random).toString(32);
    }
}
