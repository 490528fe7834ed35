/*
 * Wraps another ApiKeyTokenDao and, after each local write, sends the action name and its
 * arguments to other nodes through invokeReplication with the API_KEY_TOKEN target. Inserts and
 * updates are sent only for global tokens. Deletions are always sent, and reads are never sent.
 * removeDeleted sends its resulting id list as "removeDeletedTokens", so other nodes remove
 * exactly those rows.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractApiKeyManager;
import com.alvitra.sef.dispatcher.AbstractDaoReplicated;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;

import java.util.List;

/**
 * Api key token replication DAO.
 */
public class ApiKeyTokenDaoReplicated extends AbstractDaoReplicated implements ApiKeyTokenDao {

    /**
     * The local DAO that performs each operation before it is replicated.
     */
    private final ApiKeyTokenDao dao;

    public ApiKeyTokenDaoReplicated(ApiKeyTokenDao dao, RuntimeContext runtimeContext) {
        super(runtimeContext);
        this.dao = dao;
    }
    
    @Override
    public void insert(ApiKeyToken model) {
        dao.insert(model);

        // Replication runs only after the local insert returns, so an exception there means
        // nothing is sent.
        if (model.isGlobal()) {
            invokeReplication("insert", model);
        }
    }

    @Override
    public void updateByTokenId(ApiKeyToken model) {
        dao.updateByTokenId(model);

        if (model.isGlobal()) {
            invokeReplication("updateByTokenId", model);
        }
    }

    @Override
    public void update(ApiKeyToken model, Criteria criteria) {
        dao.update(model, criteria);

        if (model.isGlobal()) {
            invokeReplication("update", model, criteria);
        }
    }

    @Override
    public void updateTokenLastAccessedAt(ApiKeyToken model) {
        dao.updateTokenLastAccessedAt(model);

        if (model.isGlobal()) {
            invokeReplication("updateTokenLastAccessedAt", model);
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
        int result = dao.deleteByTokenId(tokenId);
        // The deletion is sent whatever the token's global flag or the local row count, even when
        // that count is 0.
        invokeReplication("deleteByTokenId", tokenId);
        return result;
    }

    @Override
    public int delete(Criteria criteria) {
        int result = dao.delete(criteria);
        invokeReplication("delete", criteria);
        return result;
    }

    @Override
    public int deleteExpired(String masterNodeName, long deletedAt){
        int rowAffected = dao.deleteExpired(masterNodeName, deletedAt);
        // The same deletedAt is sent, so other nodes stamp identical deletion times.
        invokeReplication("deleteExpired", masterNodeName, deletedAt);
        return rowAffected;
    }

    @Override
    public List<String> removeDeleted(
            String masterNodeName,
            int deletedExpirationSeconds
    ){
         List<String> result = dao.removeDeleted(masterNodeName, deletedExpirationSeconds);
        // Only a non-empty id list is sent. Other nodes receive the concrete ids and do not select
        // by their own clock.
        if(result!=null && result.size() > 0){
            invokeReplication("removeDeletedTokens", result);
        }
        return result;
    }

    @Override
    public void removeDeletedTokens(List<String> tokenIds) {
        // This call is not replicated, because it is the action that removeDeleted already sends
        // to other nodes.
        dao.removeDeletedTokens(tokenIds);
    }

    /**
     * Action names match the ApiKeyTokenDao method names, and the parameters are passed in the
     * same order as that method's arguments.
     */
    public void invokeReplication(String action, Object ...parameters) {
        super.invokeReplication(AbstractApiKeyManager.Target.API_KEY_TOKEN, action, parameters);
    }
}
