/*
 * Holds one refresh token and the access token it was issued with, so that using the refresh token
 * can copy that token's client, user, password digest and scope into a new token.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2;

import com.alvitra.sef.network.http.server.authentication.ExpiredObject;

/**
 * A refresh token and the access token it was issued with.
 */
public class OAuthRefreshToken extends ExpiredObject {

    private final String refreshToken;
    private final OAuthAccessToken accessToken;

    public OAuthRefreshToken(String refreshToken, long expiresIn, OAuthAccessToken accessToken) {
        // The provider passes the lifetime in seconds, a day for a refresh token, and sets it to
        // -1 once the token is used.
        super(expiresIn);
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public OAuthAccessToken getAccessToken() {
        return accessToken;
    }
}
