/*
 * Wraps another ApiKeyTokenDao and forwards every call to it, evicting cached tokens after each
 * write so the cache does not serve rows the write may have changed. Eviction sits in finally
 * blocks, so it happens even when the wrapped call throws. Writes on a known token id remove that
 * one entry, while bulk deletes, and criteria updates on a token without an id, clear the whole
 * cache. Inserts and reads leave the cache alone.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.authentication.runtime.cache.ObjectsCache;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;

import java.util.Collections;
import java.util.List;

public class ApiKeyTokenDaoCacheTrigger implements ApiKeyTokenDao {
    private final ApiKeyTokenDao dao;
    protected final ObjectsCache<ApiKeyToken> objectsCache;



    public ApiKeyTokenDaoCacheTrigger(ApiKeyTokenDao dao, ObjectsCache<ApiKeyToken> objectsCache) {
        this.dao = dao;
        this.objectsCache = objectsCache;
    }



    @Override
    public void insert(ApiKeyToken token) {
        dao.insert(token);
    }

    @Override
    public void updateByTokenId(ApiKeyToken token) {
        try {
            dao.updateByTokenId(token);
        } finally {
            // The evicted copy may carry a changed last-access time, flagged by
            // isLastAccessedAtChanged; it is then written back, and a failure there is only
            // logged, so the update's own outcome stands.
            token = objectsCache.remove(token.getTokenId());
            if (token != null && token.isLastAccessedAtChanged()) {
                try {
                    updateTokenLastAccessedAt(token);
                } catch (Exception exception) {
                    Trace.logException(this, exception, true);
                }
            }
        }
    }

    @Override
    public void update(ApiKeyToken token, Criteria criteria) {
        try {
            dao.update(token, criteria);
        } finally {
            // Without a token id the affected rows are unknown, so the whole cache is cleared.
            if (token.getTokenId() != null) {
                ApiKeyToken cachedToken = objectsCache.remove(token.getTokenId());
                try {
                    if (cachedToken != null && cachedToken.isLastAccessedAtChanged()) {
                        updateTokenLastAccessedAt(cachedToken);
                    }
                } catch (Exception exception) {
                    Trace.logException(this, exception, true);
                }
            } else {
                // remove OC cache
                objectsCache.clear();
            }
        }
    }

    @Override
    public void updateTokenLastAccessedAt(ApiKeyToken token) {
        try {
            dao.updateTokenLastAccessedAt(token);
        } finally {
            objectsCache.remove(token.getTokenId());
        }
    }

    @Override
    public ApiKeyToken getByTokenId(String tokenId) {
        return dao.getByTokenId(tokenId);
    }

    @Override
    public List<ApiKeyToken> select(Criteria criteria) {
        return dao.select(criteria);
    }

    @Override
    public List<String> list(Criteria criteria) {
        return dao.list(criteria);
    }

    @Override
    public int deleteByTokenId(String tokenId) {
        try {
            return dao.deleteByTokenId(tokenId);
        } finally {
            objectsCache.remove(tokenId);
        }
    }

    @Override
    public int delete(Criteria criteria) {
        // Starts at 1 so that if the DAO throws, the finally block still clears the cache; only a
        // reported count of 0 skips clearing.
        int count = 1;
        try {
            count = dao.delete(criteria);
        } finally {
            if (count > 0) {
                // remove OC cache
                objectsCache.clear();
            }
        }
        return count;
    }

    @Override
    public int deleteExpired(String applicationId, long expirationDate) {
        int count = 1;
        try {
            count = dao.deleteExpired(applicationId, expirationDate);
        } finally {
            if (count > 0) {
                // remove OC cache
                objectsCache.clear();
            }
        }
        return count;
    }

    @Override
    public List<String> removeDeleted(String applicationId, int limit) {
        // Null after the call means it threw or returned nothing, and the cache is cleared then
        // too. An empty list skips clearing, and a null result is returned as an empty list.
        List<String> result = null;
        try {
            result = dao.removeDeleted(applicationId, limit);
        } finally {
            if (result == null || result.size() > 0) {
                objectsCache.clear();
            }
        }
        return result == null ? Collections.emptyList() : result;
    }

    @Override
    public void removeDeletedTokens(List<String> tokenIds) {
        try {
            dao.removeDeletedTokens(tokenIds);
        } finally {
            // Each listed id is evicted, so tokenIds must not be null.
            tokenIds.forEach(id -> objectsCache.remove(id));
        }
    }
}
