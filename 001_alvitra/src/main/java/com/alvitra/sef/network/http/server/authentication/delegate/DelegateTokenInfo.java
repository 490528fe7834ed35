package com.alvitra.sef.network.http.server.authentication.delegate;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The provider's token reply, and the delegate token issued for it. Clients get only the delegate
 * token, a random value with the provider's prefix; the provider's access token stays here.
 */
public class DelegateTokenInfo {

    private static final SecureRandom random = new SecureRandom();

    private String accessToken;
    private long accessTokenExpiresIn; // seconds
    private String accessTokenType;
    private String refreshToken;

    private String delegateToken;
    private long expiresIn; // seconds
    private String tokenType;

    public DelegateTokenInfo(String accessToken, String prefix) {
        this.accessToken = accessToken;
        // 160 random bits, at most 32 base-32 digits.
        this.delegateToken = prefix + new BigInteger(160, random).toString(32);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessTokenExpiresIn(long accessTokenExpiresIn) {
        this.accessTokenExpiresIn = accessTokenExpiresIn;
    }

    public void setAccessTokenType(String accessTokenType) {
        this.accessTokenType = accessTokenType;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getDelegateToken() {
        return delegateToken;
    }

    /**
     * Lifetime of the delegate token in seconds.
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
}
