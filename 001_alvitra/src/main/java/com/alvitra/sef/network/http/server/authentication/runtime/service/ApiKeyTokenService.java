package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;

import java.util.List;

/**
 * API key tokens visible to the current user: administrators see all of them, other users their
 * own.
 */
public interface ApiKeyTokenService {

    /**
     * @return the token, or null if it doesn't exist or isn't visible
     */
    ApiKeyToken get(String tokenId);

    /**
     * @param owner null or empty means the current user, "*" any user
     * @param tokenName null, empty or "*" means any name
     */
    List<ApiKeyToken> getAll(String owner, String tokenName);

    /**
     * @param applicationId null, empty or "*" means any application
     */
    List<ApiKeyToken> getAll(String owner, String tokenName, String applicationId);

    /**
     * Sets the token id and the generated fields on the given token and stores it.
     */
    void create(ApiKeyToken token);

    void update(ApiKeyToken token);

    /**
     * @return the number of revoked tokens
     */
    int revoke(String tokenId);

    int revokeAll(String owner, String tokenName);

    List<String> listTokens();
}
