/*
 * Storage contract for named API key default settings, selected and deleted by Criteria; the write
 * methods return affected row counts.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyDefault;

import java.util.List;

public interface ApiKeyDefaultsDao extends Dao<ApiKeyDefault> {
    int insert(ApiKeyDefault value);
    int update(ApiKeyDefault defaultValue);
    List<ApiKeyDefault> select(Criteria criteria);
    int delete(Criteria criteria);
}
