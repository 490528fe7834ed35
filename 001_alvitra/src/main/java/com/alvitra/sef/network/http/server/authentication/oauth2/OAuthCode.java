package com.alvitra.sef.network.http.server.authentication.oauth2;

import com.alvitra.sef.network.http.server.authentication.ExpiredObject;

/**
 * An authorization code of the code flow: the token it is exchanged for and the redirect uri the
 * token request must name again.
 */
public class OAuthCode extends ExpiredObject {

    private final String code;
    private final OAuthAccessToken token;
    private final String redirectUri;

    public OAuthCode(String code, long expiresIn, OAuthAccessToken token, String redirectUri) {
        super(expiresIn);
        this.code = code;
        this.token = token;
        this.redirectUri = redirectUri;
    }

    public String getCode() {
        return code;
    }

    public OAuthAccessToken getToken() {
        return token;
    }

    public String getRedirectUri() {
        return redirectUri;
    }
}
