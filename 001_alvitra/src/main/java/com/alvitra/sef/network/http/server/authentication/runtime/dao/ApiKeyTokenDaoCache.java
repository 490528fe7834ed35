/*
 * Adds read-through caching to token lookup on top of the evicting wrapper: the cache is checked
 * first, and on a miss the token is loaded from the wrapped DAO and stored. Absent tokens are not
 * cached, so repeated lookups of an unknown id always reach the DAO.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.cache.ObjectsCache;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;

public class ApiKeyTokenDaoCache extends ApiKeyTokenDaoCacheTrigger {

    public ApiKeyTokenDaoCache(ApiKeyTokenDao dao, ObjectsCache<ApiKeyToken> objectsCache) {
        super(dao, objectsCache);
    }

    @Override
    public ApiKeyToken getByTokenId(String tokenId) {
        ApiKeyToken token = objectsCache.get(tokenId);
        if (token == null) {
            // not cached yet, load it and put into the cache
            token = super.getByTokenId(tokenId);
            if (token != null) {
                objectsCache.put(tokenId, token);
            }
        }
        return token;
    }
}
