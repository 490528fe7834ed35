/*
 * Forwards every ApiKeyTokenDao call to one wrapped DAO given at construction, passing arguments
 * and results through unchanged. Subclasses such as ApiKeyTokenDaoReplicationRequestHandler
 * override single methods to add behaviour, then reach the wrapped DAO through super.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;

import java.util.List;

/**
 * This is a delegate that delegates all the calls to the ApiKeyTokenDao.
 */
public class ApiKeyTokenDaoDelegate implements ApiKeyTokenDao {

    /**
     * Target of every forwarded call. It is set once in the constructor and never checked, so a
     * null here surfaces as a NullPointerException on the first call.
     */
    private ApiKeyTokenDao dao;

    public ApiKeyTokenDaoDelegate(ApiKeyTokenDao dao) {
        this.dao = dao;
    }

    @Override
    public void insert(ApiKeyToken model) {
        dao.insert(model);
    }

    @Override
    public void update(ApiKeyToken model, Criteria criteria) {
        dao.update(model, criteria);
    }

    @Override
    public List<ApiKeyToken> select(Criteria criteria) {
        return dao.select(criteria);
    }

    @Override
    public ApiKeyToken getByTokenId(String tokenId) {
        return dao.getByTokenId(tokenId);
    }

    /**
     * Goes straight to the wrapped updateByTokenId, not through this class's update. A subclass
     * that overrides update must also override this method for its extra logic to apply to updates
     * by token id.
     */
    @Override
    public void updateByTokenId(ApiKeyToken model) {
        dao.updateByTokenId(model);
    }

    @Override
    public List<String> list(Criteria criteria) {
        return dao.list(criteria);
    }

    @Override
    public int delete(Criteria criteria) {
        return dao.delete(criteria);
    }

    @Override
    public void updateTokenLastAccessedAt(ApiKeyToken model) {
        dao.updateTokenLastAccessedAt(model);
    }

    @Override
    public int deleteByTokenId(String tokenId) {
        return dao.deleteByTokenId(tokenId);
    }

    @Override
    public int deleteExpired(String masterNodeName, long deletedAt) {
       return dao.deleteExpired(masterNodeName, deletedAt);
    }

    @Override
    public List<String> removeDeleted(String masterNodeName, int expiration) {
        return dao.removeDeleted(masterNodeName, expiration);
    }

    @Override
    public void removeDeletedTokens(List<String> tokenIds) {
        dao.removeDeletedTokens(tokenIds);
    }
}
