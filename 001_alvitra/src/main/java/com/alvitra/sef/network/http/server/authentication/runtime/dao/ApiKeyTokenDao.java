/*
 * Storage contract for API key tokens, addressed either by token id or by Criteria. It is
 * implemented by the caching wrappers in this package, which forward each call to another instance
 * of it.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;

import java.util.List;

public interface ApiKeyTokenDao extends Dao<ApiKeyToken> {
    void insert(ApiKeyToken token);
    void updateByTokenId(ApiKeyToken token);
    void update(ApiKeyToken token, Criteria updateCriteria);
    void updateTokenLastAccessedAt(ApiKeyToken token);
    ApiKeyToken getByTokenId(String tokenId);
    List<ApiKeyToken> select(Criteria criteria);
    List<String> list(Criteria criteria);
    int deleteByTokenId(String tokenId);
    int delete(Criteria criteria);
    int deleteExpired(String applicationId, long expirationDate);
    List<String> removeDeleted(String applicationId, int limit);
    void removeDeletedTokens(List<String> tokenIds);
}
