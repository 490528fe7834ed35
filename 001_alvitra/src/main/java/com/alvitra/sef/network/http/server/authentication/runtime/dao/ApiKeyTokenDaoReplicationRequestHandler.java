package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;

import java.sql.Timestamp;

/**
 * This is a handler for requests coming from replication, and this handler allows to invoke
 * api key token dao methods directly by applying logic to perform optimistic locks, so it will not be
 * replicated to other nodes, since other nodes already aware about that change.
 *
 */
public class ApiKeyTokenDaoReplicationRequestHandler extends ApiKeyTokenDaoDelegate {

    public ApiKeyTokenDaoReplicationRequestHandler(ApiKeyTokenDao dao) {
        super(dao);
    }

    @Override
    public void updateByTokenId(ApiKeyToken model) {
        // This goes through the update below, so the LAST_UPDATED_AT condition also applies to
        // updates by token id.
        update(model, Criteria.Builder.eq("TOKEN_ID", model.getTokenId()));
    }

    @Override
    public void update(ApiKeyToken model, Criteria criteria) {
        // A replicated change is applied only when the local row is not newer (LAST_UPDATED_AT <=
        // incoming), so a late older change cannot overwrite a newer one. Equal timestamps are
        // still applied.
        Criteria lastUpdatedAt = Criteria.Builder.le("LAST_UPDATED_AT", new Timestamp(model.getLastUpdatedAt()));
        if (criteria == null) {
            criteria = lastUpdatedAt;
        } else {
            criteria = Criteria.Builder.and(lastUpdatedAt, criteria);
        }
        super.update(model, criteria);
    }

}
