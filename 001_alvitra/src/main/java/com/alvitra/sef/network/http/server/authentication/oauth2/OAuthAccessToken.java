package com.alvitra.sef.network.http.server.authentication.oauth2;

import com.alvitra.sef.network.http.server.authentication.ExpiredObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A bearer token issued by OAuthTokenProvider. It holds the user it was issued to, with the user's
 * credentials as a wrapped digest, and the sessions that used it. Its lifetime counts from the last
 * access.
 */
public class OAuthAccessToken extends ExpiredObject {

    private final String accessToken;
    private final String clientId;
    private final String username;
    private final String password;
    private final String scope;
    private final String state;
    private String refreshToken;
    private final Set<String> sessionIds = new LinkedHashSet<>();

    public OAuthAccessToken(String accessToken, long expiresIn, String clientId, String username, String password, String scope, String state) {
        super(expiresIn);
        this.accessToken = accessToken;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.scope = scope;
        this.state = state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return "Bearer";
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The wrapped credentials digest, see HTTPCredentials.wrapCredentials.
     */
    public String getPassword() {
        return password;
    }

    public String getScope() {
        return scope;
    }

    public String getState() {
        return state;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Adds a session that shares this token.
     */
    public synchronized void addSessionId(String sessionId) {
        sessionIds.add(sessionId);
    }

    /**
     * Binds the token to the first session that uses it and returns the bound session id.
     */
    public synchronized String setAndGetSessionId(String sessionId) {
        if (sessionIds.isEmpty()) {
            sessionIds.add(sessionId);
        }
        return sessionIds.iterator().next();
    }

    public synchronized List<String> getSessionIds() {
        return new ArrayList<>(sessionIds);
    }
}
